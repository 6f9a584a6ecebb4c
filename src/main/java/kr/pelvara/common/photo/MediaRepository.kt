/*
 * Runs the MediaStore query only when the observable is subscribed. It keeps rows whose MIME type
 * is an image or video and maps each row to a MediaEntity.
 */
package kr.pelvara.common.photo

import android.database.Cursor
import android.provider.MediaStore
import io.reactivex.rxjava3.core.Observable
import kr.pelvara.common.common.App

/**
 * The device's images and videos from MediaStore, newest first, with their albums.
 */
object MediaRepository {
    fun getMedia(): Observable<List<MediaEntity>> = Observable.fromCallable {
        // Among rows added at the same time, the higher id comes first. A null cursor gives an
        // empty list, and use closes the cursor after the last row.
        App.getContext().contentResolver.query(MediaStore.Files.getContentUri("external"), null,
            "${MediaStore.MediaColumns.MIME_TYPE} LIKE ? OR ${MediaStore.MediaColumns.MIME_TYPE} LIKE ?",
            arrayOf("image/%", "video/%"),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
        )?.use { cursor -> generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList() } ?: emptyList()
    }

    private fun read(cursor: Cursor): MediaEntity {
        // A column missing from the cursor reads as null instead of throwing.
        fun string(column: String) = cursor.getColumnIndex(column).takeIf { it >= 0 }?.let { cursor.getString(it) }
        // A row without a MIME type, like one without a data path below, throws here and fails the
        // whole emission.
        val mimeType = string(MediaStore.MediaColumns.MIME_TYPE)!!
        val type = if (mimeType.startsWith("video/")) MediaEntity.MediaType.VIDEO else MediaEntity.MediaType.IMAGE
        // Width, height and thumbnail stay null, so isPrepared is false until prepare runs.
        // Duration is kept only for videos and is null when unparsable.
        return MediaEntity(
            id = string(MediaStore.MediaColumns._ID),
            path = string(MediaStore.MediaColumns.DATA)!!,
            albumId = string(MediaStore.Images.ImageColumns.BUCKET_ID),
            albumName = string(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME),
            duration = if (type == MediaEntity.MediaType.VIDEO) string(MediaStore.Video.VideoColumns.DURATION)?.toLongOrNull() else null,
            mimeType = mimeType,
            mediaType = type
        )
    }
}
