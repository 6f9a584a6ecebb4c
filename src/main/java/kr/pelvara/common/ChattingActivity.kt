/*
 * Runs the screen for a one-to-one chat with a single partner. Local broadcasts from the push
 * layer are handed to ChattingPresenter, and the presenter updates the screen back through the
 * ChatView methods this activity implements. ChattingState switches the progress, input and
 * re-chat layouts. A footer row in the message list shows the partner typing, and it hides itself
 * 3 seconds after each show. The message list and the partner data held in UserContext are written
 * to the saved-state Bundle and rebuilt from it, and onActivityResult sends picked, shot or
 * cropped media to the presenter.
 */
package kr.pelvara.common

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding4.widget.textChanges
import com.theartofdev.edmodo.cropper.CropImage
import com.wang.avi.AVLoadingIndicatorView

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.TimeUnit

import kr.pelvara.common.chatting.ChatSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.entity.repository.AutoGreetingMessageRepository
import kr.pelvara.common.util.ChatNotifier
import kr.pelvara.common.util.ColorUtils
import kr.pelvara.common.util.FileUtil
import kr.pelvara.common.util.FriendAdder
import kr.pelvara.common.util.ImageFileUtil
import kr.pelvara.common.util.PrefStore
import kr.pelvara.common.util.hideKeyboard
import kr.pelvara.common.util.process
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.DrawerView
import kr.pelvara.common.widget.PreImeEditText
import kr.pelvara.common.widget.PointTransferDialog
import kr.pelvara.common.widget.WarningDialog

/**
 * ChattingPresenter is built in onCreate with this activity as its ChatView. User taps and
 * received broadcasts go into the presenter, and the presenter answers through the overrides
 * below.
 */
class ChattingActivity : BaseActivity(), ChatView {

    /**
     * Each state lists the three layouts layoutProgress, layoutInputBar and layoutReChatting,
     * split between shown and hidden. WAITING shows both the progress layout and the input bar,
     * while CHATTING shows only the input bar. Hidden ids become INVISIBLE, not GONE, so they keep
     * their space in the layout.
     */
    enum class ChattingState(
        val visibleIds: List<Int>,
        val hiddenIds: List<Int>
    ) {
        WAITING(listOf(R.id.layoutProgress, R.id.layoutInputBar), listOf(R.id.layoutReChatting)),
        CHATTING(listOf(R.id.layoutInputBar), listOf(R.id.layoutProgress, R.id.layoutReChatting)),
        DISCONNECT(listOf(R.id.layoutReChatting), listOf(R.id.layoutProgress, R.id.layoutInputBar))
    }

    /**
     * Both fields are assigned in onCreate. setupInputBar, the click listeners and the receiver
     * all use presenter, so they are only safe to use once onCreate has set it.
     */
    private lateinit var adapter: MessageAdapter
    private lateinit var presenter: ChattingPresenter

    /**
     * These views all live in typingView, which is inflated in onCreate and added as the list
     * footer by the first showTyping.
     */
    private lateinit var typingView: View
    private lateinit var indicatorView: AVLoadingIndicatorView
    private lateinit var textViewTypingMessage: TextView
    private lateinit var layoutMessageTypingMessage: View
    private lateinit var progressBarTyping: View
    private lateinit var textViewStrangerName: TextView
    private lateinit var imageViewProfile: CircleImageView

    /**
     * showTyping emits into this subject, and onCreate delays each item by 3000 ms before calling
     * hideTyping. delay does not drop earlier items. So shows at t=0 s and t=2 s lead to hides at
     * t=3 s and again at t=5 s.
     */
    private val typingRelay: PublishSubject<Any> = PublishSubject.create()

    /**
     * Forwards every action registered in onCreate to the presenter together with its intent. The
     * action is asserted non-null with !!.
     */
    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            presenter.onMessageAction(intent.action!!, intent)
        }
    }

    /**
     * Must run after presenter is assigned, because the AttachView is given the presenter here.
     */
    private fun setupInputBar() {
        findViewById<RelativeLayout>(R.id.layoutInputBar).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            // the input bar moved up, e.g. when the keyboard opened
            if (bottom != 0 && oldBottom != 0 && bottom != oldBottom && bottom <= oldBottom) {
                findViewById<AttachView>(R.id.attachView).setMinScreenHeight(bottom)
            }
        }

        val attachView = findViewById<AttachView>(R.id.attachView)
        attachView.setPresenter(presenter)
        attachView.setEditText(findViewById(R.id.editTextMessage))
    }

    /**
     * Closes the left drawer when it is open and opens it otherwise. onBackPressed repeats the
     * close half of this.
     */
    private fun toggleDrawer() {
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawers()
        } else {
            drawer.openDrawer(Gravity.LEFT)
        }
    }

    // --- ChatView implementation ---

    override fun showTyping(message: String?) {
        // The footer is added only while the list has none, so repeated calls reuse the same
        // typingView. A null message shows only the animated indicator. A text message hides the
        // indicator and shows the text with its progress bar. The name and avatar are shown in
        // both cases, and the emit at the end schedules the hide.
        val listView = findViewById<ListView>(R.id.listViewChat)
        if (listView.footerViewsCount == 0) {
            listView.addFooterView(typingView)
        }
        if (message == null) {
            indicatorView.apply {
                show()
                visibility = View.VISIBLE
            }
            textViewTypingMessage.visibility = View.GONE
            layoutMessageTypingMessage.visibility = View.GONE
            progressBarTyping.visibility = View.GONE
        } else {
            indicatorView.visibility = View.GONE
            textViewTypingMessage.apply {
                visibility = View.VISIBLE
                text = message
            }
            layoutMessageTypingMessage.visibility = View.VISIBLE
            progressBarTyping.visibility = View.VISIBLE
        }
        textViewStrangerName.apply {
            visibility = View.VISIBLE
            text = UserContext.getOtherNickname()
        }
        imageViewProfile.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        typingRelay.onNext(Any())
    }

    /**
     * Input is enabled and the attach icon clickable only in CHATTING. Every other state also
     * empties the edit text.
     */
    override fun applyState(status: ChattingState) {
        for (id in status.visibleIds) {
            findViewById<View>(id).visibility = View.VISIBLE
        }
        for (id in status.hiddenIds) {
            findViewById<View>(id).visibility = View.INVISIBLE
        }
        val isChatting = status == ChattingState.CHATTING
        val editText = findViewById<PreImeEditText>(R.id.editTextMessage)
        editText.isEnabled = isChatting
        findViewById<View>(R.id.imageViewFileAttach).isClickable = isChatting
        if (!isChatting) {
            findViewById<PreImeEditText>(R.id.editTextMessage).setText("")
        }
    }

    /**
     * Links the new message to the current last one before adding it. onCreate rebuilds this same
     * chain for a restored list.
     */
    override fun addMessage(message: Message) {
        message.setPreviousMessage(adapter.lastMessage())
        adapter.add(message)
    }

    /**
     * Each call returns a new lambda. showStranger passes two of them as the ChatSender callbacks.
     */
    override fun getRefreshCallback(): () -> Unit = {
        adapter.notifyDataSetChanged()
    }

    /**
     * Hides every part of the footer but leaves it attached, so a later showTyping skips
     * addFooterView and only sets visibility.
     */
    override fun hideTyping() {
        indicatorView.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        imageViewProfile.visibility = View.GONE
        textViewTypingMessage.visibility = View.GONE
        layoutMessageTypingMessage.visibility = View.GONE
        progressBarTyping.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * Walks from the newest message back and marks unread ones as read until it meets the first
     * message that is already read, then stops. For example, flags [read, unread, read, unread]
     * mark only index 3, and the loop breaks at index 2, leaving index 1 unread.
     */
    override fun markMessagesRead() {
        val data = adapter.getData()
        for (i in data.indices.reversed()) {
            val item = data.getOrNull(i) ?: continue
            if (item.isRead()) break else item.setRead(true)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears any pending Glide load on the avatar before colouring it. Gender is compared by enum
     * name: FEMALE gets the red border and background, and any other value gets blue. The picture
     * is loaded from UserContext's avatar link, not from dto.
     */
    override fun showStranger(dto: ConnectFcmDto) {
        textViewStrangerName.text = dto.nickname
        Glide.with(this).clear(imageViewProfile)
        val isFemale = Gender.FEMALE.name == dto.gender.name
        val borderColorRes = if (isFemale) R.color.red50 else R.color.blue50
        val bgColorRes = if (isFemale) R.color.red20 else R.color.blue20
        imageViewProfile.apply {
            borderColor = ColorUtils.toColor(this@ChattingActivity, borderColorRes)
            setCircleBackgroundColor(ColorUtils.toColor(this@ChattingActivity, bgColorRes))
        }
        Glide.with(imageViewProfile).load(UserContext.getOtherAvatarLink()).into(imageViewProfile)

        // The greeting goes out only when this preference is on, the server reports the user as
        // premium and at least one greeting is stored. One stored greeting is picked at random,
        // shown as the user's own text, and sent to dto.fromToken with dto.clientType.
        if (PrefStore.getBoolean("auto.greeting.message", false)) {
            RetrofitManager.getChattingServerApi().getUser()
                .process(this, {
                    if (!it.premium) return@process
                    val set = AutoGreetingMessageRepository.getAll()
                    if (set.isEmpty()) return@process
                    val msg = Message(set.random().message, Message.MessageType.ME_TEXT, date = Date())
                    addMessage(msg)
                    ChatSender.instance.sendChat(
                        this,
                        msg,
                        dto.fromToken,
                        dto.clientType,
                        getRefreshCallback(),
                        getRefreshCallback()
                    )
                })
        }
    }

    override fun isUserIdMissing(userId: Long?) = userId == null

    override fun clearInput() {
        findViewById<PreImeEditText>(R.id.editTextMessage).setText("")
    }

    override fun clearMessages() {
        adapter.clear()
    }

    override fun collapseAttach() {
        findViewById<AttachView>(R.id.attachView).hideAttachView()
    }

    override fun hideKeyboard() {
        findViewById<View>(R.id.editTextMessage).hideKeyboard()
    }

    /**
     * Any result other than RESULT_OK is ignored. Request codes without a branch below return
     * without doing anything.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // Only picker images and camera photos (code 2) reach processImage at the end. Every other
        // branch sends on its own and returns.
        val uri: Uri = when (requestCode) {
            0 -> {
                val entity =
                    data!!.getSerializableExtra(MediaPickActivity.selectedMediaKey) as MediaEntity
                // Videos and any entity that is neither video nor image go straight to sendMedia.
                // Only images fall through with their uri.
                when {
                    entity.isVideo -> {
                        presenter.sendMedia(entity)
                        return
                    }
                    entity.isImage -> entity.uri
                    else -> {
                        presenter.sendMedia(entity)
                        return
                    }
                }
            }
            // Code 4 sends the file at FileUtil.getImageFile() as a timeout image.
            4 -> {
                val timeoutImage = FileUtil.getImageFile()
                presenter.sendTimeoutImage(Uri.fromFile(timeoutImage))
                return
            }
            // The result of the CropImage crop screen. The two ImageFileUtil size values fill the
            // last two MediaEntity fields.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                val result = CropImage.getActivityResult(data)
                // The cropped file's path is read both for the size lookup and for the entity. The
                // path is asserted non-null only in the second use.
                val sizeResult = ImageFileUtil.getImageSize(result.uri.path)
                presenter.sendMedia(
                    MediaEntity(
                        null,
                        result.uri.path!!,
                        null,
                        null,
                        null,
                        null,
                        null,
                        MediaEntity.MediaType.IMAGE,
                        sizeResult.first,
                        sizeResult.second
                    )
                )
                return
            }
            // The camera photo is read back from the same FileUtil.getImageFile() path that code 4
            // sends.
            2 -> Uri.fromFile(FileUtil.getImageFile())
            // A null video file means nothing is sent. Otherwise the entity is marked VIDEO with
            // null size fields.
            3 -> {
                val video = FileUtil.getVideoFile()
                if (video != null) {
                    presenter.sendMedia(
                        MediaEntity(
                            null,
                            video.path,
                            null,
                            null,
                            null,
                            null,
                            null,
                            MediaEntity.MediaType.VIDEO,
                            null,
                            null
                        )
                    )
                }
                return
            }
            else -> return
        }
        presenter.processImage(uri)
    }

    /**
     * Back is handled in this order: close an open drawer, dismiss a shown attach panel, then
     * leave. Without a partner token the screen leaves at once. With a token the user must confirm
     * first, and Cancel keeps the screen open. Leaving goes through presenter.onExit, whose
     * callback performs the real back press.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawers()
            return
        }
        val attachView: AttachView = findViewById(R.id.attachView)
        if (attachView.dismissIfShown()) return
        val otherToken = UserContext.getOtherToken()
        if (otherToken.isNullOrEmpty()) {
            presenter.onExit { super@ChattingActivity.onBackPressed() }
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.finish)
            .setMessage(R.string.finish_dialog_description)
            .setPositiveButton(R.string.confirm) { _, _ ->
                presenter.onExit { super@ChattingActivity.onBackPressed() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The order matters. The adapter and presenter are created before setupInputBar and before the
     * saved messages are restored, because both use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)

        val warningDialog = WarningDialog()
        // A recreated screen gets back the dialog it showed from its saved state.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(warningDialog, "WarningDialog").commit()

        // When the drawer starts moving while none of it is visible yet, the user info and room
        // list are refreshed so the drawer opens with fresh data.
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
                // The drawer starts to open: it moves while none of it is on screen yet.
                if (newState != DrawerLayout.STATE_IDLE && !findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(Gravity.LEFT)) {
                    findViewById<DrawerView>(R.id.drawer).apply {
                        refreshUserInfo()
                        refreshRooms()
                    }
                }
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerOpened(drawerView: View) {
                // Opening the drawer clears the chat notifications, as onPause does.
                ChatNotifier.clear(this@ChattingActivity)
            }

        })

        // The receiver listens for the FcmType names plus a literal "UNKNOWN" action, and
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            messageReceiver, IntentFilter().apply {
                addAction(FcmType.CONNECT.name)
                addAction(FcmType.MESSAGE.name)
                addAction(FcmType.IMAGE_MESSAGE.name)
                addAction(FcmType.AUDIO_MESSAGE.name)
                addAction(FcmType.VIDEO_MESSAGE.name)
                addAction(FcmType.FACETALK_MESSAGE.name)
                addAction(FcmType.VOICETALK_MESSAGE.name)
                addAction(FcmType.DISCONNECT.name)
                addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
                addAction(FcmType.NOTICE.name)
                addAction("UNKNOWN")
                addAction(FcmType.TYPING.name)
                addAction(FcmType.READ_MESSAGE.name)
                addAction(FcmType.ROOM_ALLOW.name)
            }
        )

        adapter = MessageAdapter(this)
        findViewById<ListView>(R.id.listViewChat).adapter = adapter

        presenter = ChattingPresenter(this)

        // Sends a typing notice once the text stays unchanged for 2 s, and only when it is at
        // least 2 characters long and not blank. For example, "hi" followed by a pause sends
        // sendTyping("hi") once, while "a" or "   " never send anything.
        findViewById<PreImeEditText>(R.id.editTextMessage)
            .textChanges()
            .filter(MinLengthFilter)
            .filter(NonBlankFilter)
            .debounce(2000L, TimeUnit.MILLISECONDS)
            .subscribe { text -> ChatSender.instance.sendTyping(this, text.toString()) }

        // Hides the typing footer 3 s after each show. observeOn moves the hide back to the main
        // thread, because delay emits on a computation scheduler.
        typingRelay
            .delay(3000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { hideTyping() }

        setupInputBar()

        // A fresh start waits in DISCONNECT. A restored screen returns to CHATTING only when it
        // has both saved messages and a non-blank partner token.
        if (savedInstanceState == null) {
            applyState(ChattingState.DISCONNECT)
        } else {
            applyState(ChattingState.CHATTING)
            val messageList =
                savedInstanceState.getParcelableArrayList<Message>("MessageList")
            val otherToken = savedInstanceState.getString("OtherToken")
            if (messageList.isNullOrEmpty() || otherToken.isNullOrBlank()) {
                applyState(ChattingState.DISCONNECT)
            } else {
                // Rebuilds the previous-message links. Index 0 keeps no predecessor, and the list
                // is inserted at position 0.
                for (i in messageList.indices) {
                    if (i == 0) continue
                    messageList[i].setPreviousMessage(messageList[i - 1])
                }
                adapter.addItems(0, messageList)
            }
            // Partner data is restored even when the state fell back to DISCONNECT. A missing
            // OtherUserId was saved as -1 and comes back as null.
            UserContext.setOtherToken(otherToken)
            // getLong returns 0 for a missing key. Only the -1 written by onSaveInstanceState maps
            // back to null.
            UserContext.setOtherUserId(savedInstanceState.getLong("OtherUserId").takeIf { it != -1L })
            UserContext.setOtherNickname(savedInstanceState.getString("OtherNickname"))
            UserContext.setOtherClientType(savedInstanceState.getString("ClientType"))
            UserContext.setOtherGender(savedInstanceState.getString("OtherGender"))
            findViewById<DrawerView>(R.id.drawer).refreshUserInfo()
        }

        // The footer is inflated without a parent, because the ListView attaches it later through
        // addFooterView.
        typingView =
            LayoutInflater.from(this).inflate(R.layout.layout_message_other_typing, null)
        indicatorView = typingView.findViewById(R.id.textViewMessageOtherTyping)
        textViewTypingMessage = typingView.findViewById(R.id.textViewMessageTypingMessage)
        layoutMessageTypingMessage =
            typingView.findViewById(R.id.layoutMessageTypingMessage)
        progressBarTyping = typingView.findViewById(R.id.progressBarTyping)
        textViewStrangerName = typingView.findViewById(R.id.textViewStrangerName)
        imageViewProfile = typingView.findViewById(R.id.imageViewProfile)

        indicatorView.show()

        findViewById<View>(R.id.imageViewHamburger).setOnClickListener { toggleDrawer() }
        findViewById<View>(R.id.imageViewActionBarTitle).setOnClickListener { toggleDrawer() }

        // The raw text goes to the presenter, which clears the field through clearInput when it
        // needs to.
        findViewById<View>(R.id.buttonSend).setOnClickListener {
            val editText = findViewById<PreImeEditText>(R.id.editTextMessage)
            presenter.onSend(editText.text.toString())
        }

        // With a partner token the user must confirm first. Without one, it goes ahead only when
        // "do.not.ask.gender" is off, and otherwise nothing happens. The onRechat callback clicks
        // buttonReChatting, whose listener calls presenter.onReChat.
        findViewById<View>(R.id.imageViewRechatting).setOnClickListener {
            val otherToken = UserContext.getOtherToken()
            if (!otherToken.isNullOrBlank()) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.chatting_restart)
                    .setMessage(R.string.rechat_dialog_description)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        presenter.onRechat {
                            findViewById<Button>(R.id.buttonReChatting).callOnClick()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            } else if (!PrefStore.getBoolean("do.not.ask.gender", false)) {
                presenter.onRechat {
                    findViewById<Button>(R.id.buttonReChatting).callOnClick()
                }
            }
        }

        findViewById<View>(R.id.buttonReChatting).setOnClickListener { presenter.onReChat() }

        // The attach icon toggles between the keyboard and the attach panel. applyState turns the
        // icon's clicks off outside CHATTING.
        findViewById<View>(R.id.imageViewFileAttach).setOnClickListener {
            findViewById<AttachView>(R.id.attachView).toggleKeyboard()
        }

        // Tapping the input field hides the attach panel with the false argument.
        findViewById<View>(R.id.editTextMessage).setOnClickListener {
            findViewById<AttachView>(R.id.attachView).hideAttachView(false)
        }

        // Every menu item returns true, so the click is consumed even when a guard skips the
        // action. Reporting needs at least one message. Point transfer needs a known partner id.
        // Adding a room passes the id even when it is null.
        findViewById<View>(R.id.imageViewNaviMore).setOnClickListener {
            val menu = PopupMenu(this, findViewById(R.id.imageViewNaviMore))
            menu.inflate(R.menu.menu_chat_activity)
            menu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_add_room -> {
                        FriendAdder.INSTANCE.addRoom(this, UserContext.getOtherUserId())
                        true
                    }
                    R.id.action_report -> {
                        if (adapter.getData().isNotEmpty()) {
                            presenter.onReport()
                        }
                        true
                    }
                    R.id.action_transfer_point -> {
                        val userId = UserContext.getOtherUserId()
                        if (userId != null) {
                            val dialog = PointTransferDialog()
                            dialog.setNickname(UserContext.getOtherNickname())
                            dialog.setUserId(userId)
                            supportFragmentManager.beginTransaction()
                                .add(dialog, "PointTransferDialog")
                                .commit()
                        }
                        true
                    }
                    else -> true
                }
            }
            menu.show()
        }
    }

    /**
     * Unregisters the receiver registered in onCreate and clears FileUtil's files.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
        FileUtil.clear()
    }

    /**
     * Clearing focus and notifications on pause means no chat notifications remain while the user
     * is away from this screen.
     */
    override fun onPause() {
        super.onPause()
        findViewById<View>(R.id.editTextMessage).clearFocus()
        ChatNotifier.clear(this)
    }

    /**
     * Focus is requested whenever the partner token is non-null, including an empty string.
     */
    override fun onResume() {
        super.onResume()
        if (UserContext.getOtherToken() != null) {
            findViewById<View>(R.id.editTextMessage).requestFocus()
        }
    }

    /**
     * The keys here match those read in onCreate. A null partner id is stored as -1, and the
     * adapter's data is cast to an ArrayList of Parcelables for the Bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("MessageList", adapter.getData() as ArrayList<out Parcelable>)
        outState.putString("OtherToken", UserContext.getOtherToken())
        outState.putLong("OtherUserId", UserContext.getOtherUserId() ?: -1L)
        outState.putString("OtherNickname", UserContext.getOtherNickname())
        outState.putString("ClientType", UserContext.getOtherClientType())
        outState.putString("OtherGender", UserContext.getOtherGender())
    }

    /**
     * Second filter in the typing pipeline. It drops text made only of whitespace.
     */
    private object NonBlankFilter : Predicate<CharSequence> {
        override fun test(charSequence: CharSequence) = charSequence.isNotBlank()
    }

    /**
     * First filter in the typing pipeline. It drops text shorter than 2 characters, so "a" never
     * triggers a typing notice.
     */
    private object MinLengthFilter : Predicate<CharSequence> {
        override fun test(charSequence: CharSequence) = charSequence.length >= 2
    }
}
