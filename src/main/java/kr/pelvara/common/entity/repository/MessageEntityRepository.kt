/*
 * Pages through the message table one room at a time. findLatest gives the newest page and
 * findBefore the page older than a given id. Both go through query, which binds the limit as its
 * last argument.
 */
package kr.pelvara.common.entity.repository

import android.content.ContentValues
import kr.pelvara.common.entity.AppDatabase
import kr.pelvara.common.entity.RoomMessage

/**
 * A friend room's history, newest first, from the messages MessageDao stores.
 */
object MessageEntityRepository {
    private const val COLUMNS = "id, room_id, type, text, media_path, call_id, created_at, read"

    fun findLatest(roomId: Long, limit: Int) =
        query("room_id = ?", arrayOf(roomId.toString(), limit.toString()))

    /**
     * Pass the smallest id of the last page: if it ended at id 31, beforeId 31 with limit 20 gives
     * up to 20 rows below 31, newest first.
     */
    fun findBefore(roomId: Long, beforeId: Long, limit: Int) =
        query("room_id = ? AND id < ?", arrayOf(roomId.toString(), beforeId.toString(), limit.toString()))

    fun findLastMessage(roomId: Long): RoomMessage? = findLatest(roomId, 1).firstOrNull()

    /**
     * Writes back only the read flag; every other column stays as stored.
     */
    fun update(message: RoomMessage) {
        AppDatabase.get().update("message", ContentValues().apply { put("read", if (message.isRead()) 1 else 0) },
            "id = ?", arrayOf(message.id.toString()))
    }

    private fun query(where: String, args: Array<String>): List<RoomMessage> =
        AppDatabase.get().rawQuery("SELECT $COLUMNS FROM message WHERE $where ORDER BY id DESC LIMIT ?", args).use {
            generateSequence {
                if (!it.moveToNext()) return@generateSequence null
                // A NULL created_at, stored for a message with no date, maps to null rather than
                // 0.
                val createdAt = if (it.isNull(6)) null else it.getLong(6)
                RoomMessage(it.getLong(0), it.getLong(1),
                    RoomMessage.Body(it.getString(2), it.getString(3), it.getString(4), it.getString(5), createdAt), it.getInt(7) == 1)
            }.toList()
        }
}
