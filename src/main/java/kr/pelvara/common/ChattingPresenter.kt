package kr.pelvara.common

import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.ChattingActivity.ChattingState
import kr.pelvara.common.chatting.ChatSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.FileUtil
import kr.pelvara.common.util.PurchaseHelper
import kr.pelvara.common.widget.ReportDialog
import java.util.Date
import java.util.UUID

/**
 * Turns pushes into what a chat screen shows, and the user's actions into requests to the chat
 * server. Serves the random chat and the friend rooms alike.
 */
class ChattingPresenter(private val view: ChatView) {
    private val activity: RxAppCompatActivity
        get() = view as RxAppCompatActivity

    private val refresh: () -> Unit
        get() = view.getRefreshCallback()

    /**
     * Pushes for another room, or for the random chat while in a room, are left to their screen.
     */
    fun onMessageAction(action: String, intent: Intent) {
        val dto = intent.getSerializableExtra(AbstractFcmDto.EXTRA_DTO) as? AbstractFcmDto ?: return
        if (!view.isUserIdMissing(dto.roomId) && !view.isCurrentRoom(dto.roomId)) return
        val message = intent.getParcelableExtra<Message>(AbstractFcmDto.EXTRA_MESSAGE)
        when (action) {
            FcmType.CONNECT.name -> {
                view.applyState(ChattingState.CHATTING)
                view.showStranger(dto as ConnectFcmDto)
                view.addMessage(message!!)
            }
            FcmType.DISCONNECT.name -> {
                // The partner can no longer be reached; the rest of their data stays for a report.
                UserContext.setOtherToken(null)
                view.hideTyping()
                view.addMessage(message!!)
                view.collapseAttach()
                view.hideKeyboard()
                view.applyState(ChattingState.DISCONNECT)
            }
            FcmType.TYPING.name -> view.showTyping((dto as TypingFcmDto).message)
            FcmType.READ_MESSAGE.name -> view.markMessagesRead()
            else -> if (message != null) {
                view.hideTyping()
                view.addMessage(message)
            }
        }
    }

    fun onSend(text: String) {
        if (text.isBlank()) return
        val message = Message(text, MessageType.ME_TEXT, date = Date(), sending = true)
        view.addMessage(message)
        view.clearInput()
        ChatSender.instance.sendChat(activity, message, null, null, refresh, refresh)
    }

    /**
     * A still image is cropped first; the crop screen's result comes back as request 203.
     */
    fun processImage(uri: Uri) {
        CropImage.activity(uri).start(activity)
    }

    /**
     * Sends an image, a video, or (neither) a voice message.
     */
    fun sendMedia(entity: MediaEntity) {
        val type = when {
            entity.isVideo -> MessageType.ME_VIDEO
            entity.isImage || entity.isGif -> MessageType.ME_IMAGE
            else -> MessageType.ME_AUDIO
        }
        val message = Message(null, type, entity, Date(), sending = true).apply { id = System.currentTimeMillis() }
        view.addMessage(message)
        view.collapseAttach()
        when (type) {
            MessageType.ME_VIDEO -> {
                if (!entity.isPrepared) entity.prepare()
                ChatSender.instance.sendVideo(activity, message, refresh, refresh)
            }
            MessageType.ME_IMAGE -> ChatSender.instance.sendImage(activity, message, true, refresh, refresh)
            else -> ChatSender.instance.sendAudio(activity, message, refresh, refresh)
        }
    }

    fun sendTimeoutImage(uri: Uri) {
        val entity = MediaEntity(path = uri.path!!, mediaType = MediaEntity.MediaType.IMAGE)
        val message = Message(null, MessageType.ME_IMAGE_TIME_OUT, entity, Date(), sending = true)
        view.addMessage(message)
        view.collapseAttach()
        ChatSender.instance.sendImage(activity, message, false, refresh, refresh)
    }

    /**
     * Invites the partner to a voice talk, or else a face talk, under a new call id.
     */
    fun sendTalk(voice: Boolean) {
        val type = if (voice) MessageType.ME_VOICE_TALK else MessageType.ME_FACE_TALK
        val message = Message(null, type, date = Date(), sending = true, callId = UUID.randomUUID().toString())
        view.addMessage(message)
        view.collapseAttach()
        if (voice) {
            ChatSender.instance.sendVoice(activity, message, refresh, refresh)
        } else {
            ChatSender.instance.sendFaceTalk(activity, message, refresh, refresh)
        }
    }

    /**
     * Records from the microphone until the user sends or cancels.
     */
    fun sendAudioFile() {
        val file = FileUtil.createAudioFile()
        val recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.path)
            prepare()
            start()
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.voice_message_title)
            .setMessage(R.string.recording)
            .setCancelable(false)
            .setPositiveButton(R.string.send) { _, _ ->
                recorder.stop()
                recorder.release()
                sendMedia(MediaEntity(path = file.path))
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                recorder.release()
                file.delete()
            }
            .show()
    }

    /**
     * Leaves the random chat (the partner is told, a wait for one is ended), then runs onExited.
     */
    fun onExit(onExited: () -> Unit) {
        ChatSender.instance.sendExit(activity)
        UserContext.setOtherToken(null)
        onExited()
    }

    /**
     * Drops the current partner before onConfirmed starts a new match, which ends the old chat
     * on the server.
     */
    fun onRechat(onConfirmed: () -> Unit) {
        UserContext.setOtherToken(null)
        onConfirmed()
    }

    /**
     * Asks the server for a stranger; the CONNECT push ends the wait.
     */
    fun onReChat() {
        view.clearMessages()
        view.applyState(ChattingState.WAITING)
        PurchaseHelper.subscribe(ApiClient.getService().match(), activity, null) {
            view.applyState(ChattingState.DISCONNECT)
        }
    }

    fun onReport() {
        ReportDialog().apply { targetId = UserContext.getOtherUserId() }
            .show(activity.supportFragmentManager, "ReportDialog")
    }
}
