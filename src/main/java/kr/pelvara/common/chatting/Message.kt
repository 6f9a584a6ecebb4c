package kr.pelvara.common.chatting

import android.os.Parcelable
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.room.RoomMessageDto
import java.util.Date

/**
 * One row of a chat. callId names the face or voice talk call that the message invites to.
 */
@Parcelize
class Message(
    val text: String?,
    val messageType: MessageType,
    val media: MediaEntity? = null,
    var date: Date? = null,
    private var read: Boolean = false,
    var sending: Boolean = false,
    var failed: Boolean = false,
    val timeout: Long? = null,
    val roomId: Long = 0L,
    val callId: String? = null
) : Parcelable {

    /**
     * The form that Java callers use for default arguments; every default equals the placeholder
     * they pass, so the mask changes nothing.
     */
    constructor(
        text: String?, messageType: MessageType, media: MediaEntity?, date: Date?, read: Boolean,
        sending: Boolean, failed: Boolean, timeout: Long?, roomId: Long, callId: String?,
        mask: Int, marker: Any?
    ) : this(text, messageType, media, date, read, sending, failed, timeout, roomId, callId)

    @IgnoredOnParcel
    var id: Long? = null

    @IgnoredOnParcel
    private var previous: Message? = null

    val previousMessage: Message?
        get() = previous

    fun setPreviousMessage(message: Message?) {
        previous = message
    }

    fun isRead() = read

    fun setRead(read: Boolean) {
        this.read = read
    }

    companion object {
        fun from(dto: RoomMessageDto) = Message(dto.text, dto.messageType, dto.media, dto.date, dto.read, callId = dto.callId)
    }

    enum class MessageType {
        ME_TEXT,
        ME_IMAGE,
        ME_IMAGE_TIME_OUT,
        ME_AUDIO,
        ME_VIDEO,
        ME_FACE_TALK,
        ME_VOICE_TALK,
        OTHER_TEXT,
        OTHER_IMAGE,
        OTHER_IMAGE_TIME_OUT,
        OTHER_AUDIO,
        OTHER_VIDEO,
        OTHER_FACE_TALK,
        OTHER_VOICE_TALK,
        SYSTEM,
        DISCONNECT
    }
}
