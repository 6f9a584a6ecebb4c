/*
 * Writes each Message as a new row of the message table, which gets a fresh autoincrement id.
 */
package kr.pelvara.common.entity.dao

import android.content.ContentValues
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.entity.AppDatabase

object MessageDao {
    /**
     * Stores the message in the history of the room (null for the random chat).
     */
    @JvmOverloads
    fun save(message: Message, roomId: Long? = UserContext.getRoomId()) {
        // An omitted roomId is read from UserContext at call time. Only the media's path is kept,
        // and a null date leaves created_at NULL.
        AppDatabase.get().insert("message", null, ContentValues().apply {
            put("room_id", roomId)
            put("type", message.messageType.name)
            put("text", message.text)
            put("media_path", message.media?.path)
            put("call_id", message.callId)
            put("created_at", message.date?.time)
            put("read", if (message.isRead()) 1 else 0)
        })
    }
}
