/*
 * One shared SQLiteOpenHelper over chat.db, created on the first get and handing a writable
 * database to MessageDao and the repositories. Schema version 1 creates both tables in onCreate.
 */
package kr.pelvara.common.entity

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kr.pelvara.common.common.App

/**
 * The app's SQLite database: chat messages (a friend room's history is its rows by room_id) and
 * the auto greetings.
 */
object AppDatabase {
    private var helper: Helper? = null

    fun get(): SQLiteDatabase {
        val context = App.getContext()
        // The helper is rebuilt whenever App's context is not the same object as the helper's, and
        // the old one is closed first; with the same context the helper is reused.
        if (helper?.context !== context) {
            helper?.close()
            helper = Helper(context)
        }
        return helper!!.writableDatabase
    }

    private class Helper(val context: Context) : SQLiteOpenHelper(context, "chat.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, room_id INTEGER, type TEXT NOT NULL, " +
                    "text TEXT, media_path TEXT, call_id TEXT, created_at INTEGER, read INTEGER NOT NULL DEFAULT 0)"
            )
            // The index on room_id, then id, serves MessageEntityRepository's per-room queries,
            // which are ordered by id.
            db.execSQL("CREATE INDEX message_room ON message (room_id, id)")
            db.execSQL("CREATE TABLE auto_greeting_message (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
