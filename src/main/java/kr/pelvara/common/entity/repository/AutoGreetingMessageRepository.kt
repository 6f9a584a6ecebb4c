/*
 * Adds, lists and deletes rows of auto_greeting_message, going through AppDatabase on each call.
 */
package kr.pelvara.common.entity.repository

import android.content.ContentValues
import kr.pelvara.common.entity.AppDatabase
import kr.pelvara.common.entity.AutoGreetingMessage

object AutoGreetingMessageRepository {
    fun add(message: String) {
        AppDatabase.get().insert("auto_greeting_message", null, ContentValues().apply { put("message", message) })
    }

    fun getAll(): List<AutoGreetingMessage> =
        AppDatabase.get().rawQuery("SELECT id, message FROM auto_greeting_message ORDER BY id", null).use {
            // Rows are read until the cursor runs out, in id order, so greetings come back oldest
            // insert first; use closes the cursor afterwards.
            generateSequence { if (it.moveToNext()) AutoGreetingMessage(it.getLong(0), it.getString(1)) else null }.toList()
        }

    fun delete(id: Long) {
        // Deleting an id that is not present changes nothing.
        AppDatabase.get().delete("auto_greeting_message", "id = ?", arrayOf(id.toString()))
    }
}
