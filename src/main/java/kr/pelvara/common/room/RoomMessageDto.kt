/*
 * Converts a stored room message into the fields the chat shows, deriving a media entry from the
 * stored type name and path.
 */
package kr.pelvara.common.room

import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.photo.MediaEntity
import java.util.Date

/**
 * A stored room message in the form the chat shows.
 */
data class RoomMessageDto(
    val messageType: MessageType,
    val text: String?,
    val media: MediaEntity?,
    val date: Date?,
    val read: Boolean,
    val callId: String?
) {
    companion object {
        fun from(message: RoomMessage): RoomMessageDto {
            // A stored type name that matches no MessageType constant throws
            // IllegalArgumentException.
            val type = MessageType.valueOf(message.body.type)
            val mediaType = when {
                // VIDEO is checked before IMAGE. OTHER_TEXT matches neither, so its mediaType is
                // null.
                type.name.contains("VIDEO") -> MediaEntity.MediaType.VIDEO
                type.name.contains("IMAGE") -> MediaEntity.MediaType.IMAGE
                else -> null
            }
            // Media exists only when a path is stored. createdAt is read as epoch milliseconds.
            return RoomMessageDto(type, message.body.text, message.body.mediaPath?.let { MediaEntity(path = it, mediaType = mediaType) },
                message.body.createdAt?.let { Date(it) }, message.isRead(), message.body.callId)
        }
    }
}
