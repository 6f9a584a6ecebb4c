/*
 * Runs one chat room screen for a single other user. The RoomDto passed in the launch intent is
 * copied into the global UserContext, which later calls read to tell which room and user are
 * current. FCM-typed local broadcasts are handed to ChattingPresenter, which calls back through
 * the ChatView methods to add messages, show typing and mark messages read. History is loaded from
 * MessageEntityRepository in pages of 100 and inserted at the top of the list. Input is locked
 * until the room is allowed, and onDestroy sends an exit signal before clearing UserContext.
 */
package kr.pelvara.common.room

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding4.widget.textChanges
import com.theartofdev.edmodo.cropper.CropImage
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import com.wang.avi.AVLoadingIndicatorView

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_room.*

import kr.pelvara.common.ChatView
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.ChattingPresenter
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RefreshEvent
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.chatting.ChatSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.entity.repository.MessageEntityRepository
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.http.PageResult
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.util.ChatNotifier
import kr.pelvara.common.util.DimensionUtils
import kr.pelvara.common.util.FileUtil
import kr.pelvara.common.util.ImageFileUtil
import kr.pelvara.common.util.ColorUtils
import kr.pelvara.common.util.subscribeWithContext
import kr.pelvara.common.widget.PointTransferDialog
import kr.pelvara.common.widget.ReversedPageableListView

/**
 * Acts as the ChatView for ChattingPresenter, so the presenter's callbacks land in the overrides
 * below and run against this activity's views and adapter.
 */
class RoomActivity : RxAppCompatActivity(), ChatView {

    private lateinit var presenter: ChattingPresenter
    private lateinit var imageViewProfile: CircleImageView
    private lateinit var textViewStrangerName: TextView
    private lateinit var layoutMessageTypingMessage: View
    private lateinit var progressBarTyping: View
    private lateinit var textViewTypingMessage: TextView
    private lateinit var indicatorView: AVLoadingIndicatorView
    private lateinit var typingView: View
    private lateinit var dto: RoomDto
    private lateinit var adapter: MessageAdapter
    /**
     * Each emission is delayed separately, with no reset. A signal at 0 s hides the footer at 3 s
     * even if another signal arrived at 2 s, and that second signal hides it again at 5 s.
     */
    private val signal = PublishSubject.create<Any>()
    /**
     * Registered in onCreate and unregistered in onDestroy. The filter only matches intents with a
     * named action, so the action is always present here.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter.onMessageAction(intent.action!!, intent)
        }
    }

    override fun addMessage(message: Message) {
        // Links the new message to the current last one, in the same way setupChatList links the
        // messages of each loaded page.
        message.setPreviousMessage(adapter.lastMessage())
        adapter.add(message)
    }

    override fun showStranger(dto: ConnectFcmDto) {

    }

    override fun isCurrentRoom(roomId: Long?): Boolean {
        // Two nulls compare equal, so a null roomId counts as current when UserContext holds no
        // room.
        return roomId == UserContext.getRoomId()
    }

    override fun showTyping(typingMessage: String?) {
        // The typing view is added as a footer only once. hideTyping never removes it; it only
        // hides the footer's children.
        if (listViewChat.footerViewsCount == 0) {
            listViewChat.addFooterView(this@RoomActivity.typingView)
        }
        // A null message shows the animated indicator alone. A non-null message shows the text,
        // its layout and the progress bar instead.
        if (typingMessage == null) {
            indicatorView.show()
            indicatorView.visibility = View.VISIBLE
            textViewTypingMessage.visibility = View.GONE
            layoutMessageTypingMessage.visibility = View.GONE
            progressBarTyping.visibility = View.GONE
        } else {
            indicatorView.visibility = View.GONE
            textViewTypingMessage.visibility = View.VISIBLE
            textViewTypingMessage.text = typingMessage
            layoutMessageTypingMessage.visibility = View.VISIBLE
            progressBarTyping.visibility = View.VISIBLE
        }
        textViewStrangerName.visibility = View.VISIBLE
        textViewStrangerName.text = UserContext.getOtherNickname()
        imageViewProfile.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // Starts the delayed hide that is wired up in onCreate.
        signal.onNext(Any())
    }

    override fun hideTyping() {
        indicatorView.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        imageViewProfile.visibility = View.GONE
        textViewTypingMessage.visibility = View.GONE
        layoutMessageTypingMessage.visibility = View.GONE
        progressBarTyping.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    override fun onAttachClosed() {
    }

    override fun onIdle() {
    }

    override fun markMessagesRead() {
        adapter.getData().let {
            // Walks from the newest message backward and stops at the first one already read, so
            // only the unread tail is changed. For [read, unread, unread], indexes 2 and 1 are
            // marked and the loop stops at 0. Null entries are skipped.
            for (i in it.size - 1 downTo 0) {
                val message = it[i] ?: continue
                if (message.isRead()) {
                    break
                }
                message.setRead(true)
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The trailing Unit gives the lambda the type () -> Unit.
     */
    override fun getRefreshCallback() = {
        adapter.notifyDataSetChanged()
        Unit
    }

    override fun applyState(status: ChattingActivity.ChattingState) {

    }

    /**
     * Builds a loader for one page of 100. A null anchor gives the latest messages; otherwise it
     * gives the messages before the anchor's id. A full page of 100 yields flags (false, true),
     * and a page of 40 yields (true, false).
     */
    private fun createPageLoader(before: RoomMessage?): () -> PageResult<RoomMessage> = {
        val messages = if (before != null) {
            MessageEntityRepository.findBefore(dto.roomId, before.id, 100)
        } else {
            MessageEntityRepository.findLatest(dto.roomId, 100)
        }
        PageResult(messages, messages.size < 100, messages.size >= 100)
    }

    /**
     * Supplies the first-page loader, a factory that builds the next loader from an old message,
     * and a callback that receives each loaded page.
     */
    private fun setupChatList() {
        (listViewChat as ReversedPageableListView<RoomMessage>).setDataSources(createPageLoader(null), { old: RoomMessage -> createPageLoader(old) }, { messages: List<RoomMessage> ->
            val oldFirst = listViewChat.firstVisiblePosition + messages.size
            val oldTopChild = listViewChat.getChildAt(0)
            // The pixel offset of the top visible child, or 0 when the list has no children yet.
            val oldTopPosition = (oldTopChild?.top) ?: 0

            // Reversed before linking, so that in display order each message's predecessor is the
            // element just before it.
            val fetchedMessages = messages.map { RoomMessageDto.from(it) }.map { Message.from(it) }.reversed()

            // Set Relation
            for (index in 1 until fetchedMessages.size) {
                fetchedMessages[index].setPreviousMessage(fetchedMessages[index - 1])
            }

            // Set Relation for first displayed.
            if (adapter.count != 0 && fetchedMessages.isNotEmpty()) {
                (adapter.getItem(0) as Message).setPreviousMessage(fetchedMessages[fetchedMessages.size - 1])
            }

            adapter.addItems(0, fetchedMessages)
            // Restores the saved row and offset, shifted up by 5 dp.
            listViewChat.setSelectionFromTop(oldFirst, oldTopPosition - DimensionUtils.dpToPx(5))
        })
    }

    /**
     * When allowed, all inputs are enabled and both notices are hidden. When not allowed, the
     * master sees textViewNeedAllow and the other side sees the allow/deny layout.
     */
    private fun updateAllowState() {
        editTextMessage.isEnabled = dto.allow
        buttonSend.isEnabled = dto.allow
        imageViewFileAttach.isEnabled = dto.allow
        textViewNeedAllow.visibility = if (!dto.allow && dto.master) View.VISIBLE else View.GONE
        layoutAllow.visibility = if (!dto.allow && !dto.master) View.VISIBLE else View.GONE
    }

    private fun setupInputBar() {
        layoutInputBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Reacts only when the bar's bottom moves up from a non-zero value. For example,
                // 1800 to 1000 sets the minimum height to 1000, while moves downward are ignored.
                if (bottom != 0 && oldBottom != 0 && bottom != oldBottom && bottom <= oldBottom) {
                    attachView.setMinScreenHeight(bottom)
                }
            }
        })

        // attachView receives the presenter and the edit text, which it uses when toggling the
        // keyboard or the attach panel.
        attachView.setPresenter(presenter)
        attachView.setEditText(editTextMessage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_room)

        adapter = MessageAdapter(this)

        // The caller must put a RoomDto under "key.room.dto", because everything below reads dto.
        dto = intent.getParcelableExtra("key.room.dto")
        // Fills UserContext before the presenter is built and before the receiver starts, so
        // incoming broadcasts are judged against this room.
        dto.also {
            UserContext.setOtherToken(it.otherFcmToken)
            UserContext.setOtherClientType(it.otherClientType)
            UserContext.setOtherUserId(it.userId)
            UserContext.setOtherNickname(it.nickname)
            UserContext.setOtherAvatarLink(it.avatarLink)
            UserContext.setOtherGender(it.gender.name)
            UserContext.setRoomId(it.roomId)
        }

        title = dto.nickname
        presenter = ChattingPresenter(this@RoomActivity)

        this@RoomActivity.supportActionBar?.let {
            it.setElevation(0f)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // Matches every listed FcmType name plus the literal "UNKNOWN". Each match goes to
        // presenter.onMessageAction.
        LocalBroadcastManager.getInstance(this@RoomActivity).registerReceiver(receiver, IntentFilter().apply {
            addAction(FcmType.MESSAGE.name)
            addAction(FcmType.IMAGE_MESSAGE.name)
            addAction(FcmType.AUDIO_MESSAGE.name)
            addAction(FcmType.VIDEO_MESSAGE.name)
            addAction(FcmType.FACETALK_MESSAGE.name)
            addAction(FcmType.VOICETALK_MESSAGE.name)
            addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
            addAction(FcmType.NOTICE.name)
            addAction(FcmType.TYPING.name)
            addAction(FcmType.READ_MESSAGE.name)
            addAction(FcmType.ROOM_ALLOW.name)
            addAction("UNKNOWN")
        })

        // Inflated with no parent. The view is attached to the list only when showTyping first
        // adds it as a footer.
        typingView = LayoutInflater.from(this@RoomActivity).inflate(R.layout.layout_message_other_typing, null)
        indicatorView = typingView.findViewById(R.id.textViewMessageOtherTyping)
        textViewTypingMessage = typingView.findViewById(R.id.textViewMessageTypingMessage)
        layoutMessageTypingMessage = typingView.findViewById(R.id.layoutMessageTypingMessage)
        progressBarTyping = typingView.findViewById(R.id.progressBarTyping)
        textViewStrangerName = typingView.findViewById(R.id.textViewStrangerName)
        textViewStrangerName.text = dto.nickname
        imageViewProfile = typingView.findViewById(R.id.imageViewProfile)
        // The female gender gets red border and background shades; every other gender gets blue.
        imageViewProfile.borderColor = ColorUtils.toColor(this, if (Gender.FEMALE.name == dto.gender.name) R.color.red50 else R.color.blue50)
        imageViewProfile.setCircleBackgroundColor(ColorUtils.toColor(this, if (Gender.FEMALE.name == dto.gender.name) R.color.red20 else R.color.blue20))
        Glide.with(imageViewProfile).load(UserContext.getOtherAvatarLink()).into(imageViewProfile)

        indicatorView.show()

        setupInputBar()

        // Events for other rooms are filtered out. A matching event unlocks input without a server
        // call, and bindToLifecycle ends the subscription with the activity.
        EventBus.getInstance().toObservable(RoomAllowEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle<RoomAllowEvent>())
            .map { it.roomId }
            .filter { it == dto.roomId }
            .subscribe {
                dto.allow = true
                updateAllowState()
            }

        // Rx
        editTextMessage.textChanges().filter { it.length >= 2 }.filter { it.isNotBlank() }.debounce(2000L, TimeUnit.MILLISECONDS).subscribe {
            ChatSender.instance.sendTyping(this@RoomActivity, it.toString())
        }

        // hides the typing indicator 3 seconds after each typing signal
        signal.delay(3000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            hideTyping()
        }

        listViewChat.apply {
            this.adapter = this@RoomActivity.adapter
        }

        // On recreation, the saved values overwrite what was just copied from dto, so the bundle
        // wins. getString may return null for a missing key.
        savedInstanceState?.let {
            UserContext.setRoomId(it.getLong("RoomId"))
            UserContext.setOtherUserId(it.getLong("UserId"))
            UserContext.setOtherGender(it.getString("Gender"))
            UserContext.setOtherToken(it.getString("Token"))
            UserContext.setOtherClientType(it.getString("ClientType"))
            UserContext.setOtherNickname(it.getString("NickName"))
            UserContext.setOtherAvatarLink(it.getString("AvatarLink"))
        }

        // Runs after dto and the adapter are set, because both methods read them.
        updateAllowState()
        setupChatList()

        // Flags dto and unlocks input only after the server call succeeds. RefreshEvent lets other
        // subscribers reload.
        buttonAllow.setOnClickListener {
            RetrofitManager.getChattingServerApi().allowRoom(dto.roomId).subscribeWithContext(this@RoomActivity, {
                dto.allow = true
                EventBus.getInstance().post(RefreshEvent())
                updateAllowState()
            })
        }

        // After a successful deny the room is closed, and RefreshEvent is posted first so
        // subscribers can reload.
        buttonDeny.setOnClickListener {
            RetrofitManager.getChattingServerApi().denyRoom(dto.roomId).subscribeWithContext(this@RoomActivity, {
                EventBus.getInstance().post(RefreshEvent())
                finish()
            })
        }

        // Returning true consumes every touch on the notice, so touches never reach the views
        // beneath it.
        textViewNeedAllow.setOnTouchListener { _, _ -> true }
        imageViewFileAttach.setOnClickListener {
            attachView.toggleKeyboard()
        }
        editTextMessage.setOnClickListener {
            attachView.hideAttachView(false)
        }
        buttonSend.setOnClickListener {
            presenter.onSend(editTextMessage.text.toString())
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_room, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                finish()
                true
            }
            item.itemId == R.id.action_report -> {
                // Reporting an empty room does nothing, but the item still counts as handled.
                if (adapter.getData().isEmpty()) {
                    true
                } else {
                    presenter.onReport()
                    true
                }
            }
            item.itemId == R.id.action_transfer_point -> {
                // The dialog is added through a fragment transaction, with the other user's id and
                // nickname set beforehand.
                PointTransferDialog().apply {
                    setUserId(dto.userId)
                    setNickname(dto.nickname)
                }.let { supportFragmentManager.beginTransaction().add(it, "PointTransferDialog").commit() }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears chat notifications each time the screen leaves the foreground.
        ChatNotifier.clear(this@RoomActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The friend is told that the user left the room, while UserContext still names them.
        ChatSender.instance.sendExit(this@RoomActivity)
        LocalBroadcastManager.getInstance(this@RoomActivity).unregisterReceiver(receiver)
        // Marks the newest stored message read only when it came from the other user, and writes
        // it back only in that case.
        MessageEntityRepository.findLastMessage(dto.roomId)?.let {
            it.takeIf { it.body.otherMessage }?.apply {
                setRead(true)
            }?.let {
                MessageEntityRepository.update(it)
            }
        }
        // Clears UserContext last, after sendExit and the read update, which both use the room and
        // user.
        UserContext.setOtherToken(null)
        UserContext.setRoomId(null)
        UserContext.setOtherClientType(null)
        UserContext.setOtherUserId(null)
        UserContext.setOtherNickname(null)
        UserContext.setOtherGender(null)
        UserContext.setOtherAvatarLink(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        //파일첨부모드
        when (requestCode) {
            // media picked in MediaPickActivity
            0 -> {
                (data!!.getSerializableExtra(MediaPickActivity.selectedMediaKey) as MediaEntity).run {
                    // GIFs and non-image media are sent as they are; still images go through
                    // processImage.
                    when {
                        this.isGif -> presenter.sendMedia(this)
                        !this.isImage -> presenter.sendMedia(this)
                        else -> presenter.processImage(uri)
                    }
                }
            }
            // recorded video
            3 -> {
                // Nothing is sent when no video file is available.
                FileUtil.getVideoFile()?.let { video ->
                    presenter.sendMedia(MediaEntity(path = video.path))
                }
            }
            // captured image
            2 -> {
                val image = FileUtil.getImageFile()
                // The captured photo is read back from the shared image file and goes through the
                // same processing as a picked image.
                presenter.processImage(Uri.fromFile(image))
            }
            // captured timeout image
            4 -> {
                val timeoutImage = FileUtil.getImageFile()
                // The same image file is used, but it is sent as a timeout image without
                // processImage.
                presenter.sendTimeoutImage(Uri.fromFile(timeoutImage))
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                val resultUri = result.uri
                // Width and height are read from the cropped file and passed with the media as an
                // IMAGE.
                val size = ImageFileUtil.getImageSize(resultUri.path)
                presenter.sendMedia(MediaEntity(path = resultUri.path!!, mediaType = MediaEntity.MediaType.IMAGE, width = size.first, height = size.second))
            }
        }

    }

    override fun onBackPressed() {
        // Back first closes an open attach panel, and only leaves the screen when no panel was
        // shown.
        if (attachView.dismissIfShown()) return

        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Each value comes from UserContext and falls back to dto when it is null. For example, a
        // cleared room id saves dto.roomId instead.
        outState.putLong("RoomId", UserContext.getRoomId() ?: dto.roomId)
        outState.putLong("UserId", UserContext.getOtherUserId() ?: dto.userId)
        outState.putString("Gender", UserContext.getOtherGender() ?: dto.gender.name)
        outState.putString("Token", UserContext.getOtherToken() ?: dto.otherFcmToken)
        outState.putString("ClientType", UserContext.getOtherClientType() ?: dto.otherClientType)
        outState.putString("NickName", UserContext.getOtherNickname() ?: dto.nickname)
        outState.putString("AvatarLink", UserContext.getOtherAvatarLink() ?: dto.avatarLink)
    }

    override fun clearInput() {
        editTextMessage.setText("")
    }

    override fun collapseAttach() {
        attachView.hideAttachView()
    }
}
