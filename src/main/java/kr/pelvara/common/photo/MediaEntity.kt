package kr.pelvara.common.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable

/**
 * A photo, video or voice file: a local path, or the URL of one the partner sent.
 */
@Parcelize
class MediaEntity(
    val id: String? = null,
    val path: String,
    var thumbPath: String? = null,
    val albumId: String? = null,
    val albumName: String? = null,
    val duration: Long? = null,
    val mimeType: String? = null,
    val mediaType: MediaType? = null,
    var width: Int? = null,
    var height: Int? = null
) : Parcelable, Serializable {

    /**
     * The form that Java callers use for default arguments; every default equals the placeholder
     * they pass, so the mask changes nothing.
     */
    constructor(
        id: String?, path: String, thumbPath: String?, albumId: String?, albumName: String?,
        duration: Long?, mimeType: String?, mediaType: MediaType?, width: Int?, height: Int?,
        mask: Int, marker: Any?
    ) : this(id, path, thumbPath, albumId, albumName, duration, mimeType, mediaType, width, height)

    /**
     * A still image; a GIF is sent as it is, so it is not one.
     */
    val isImage: Boolean
        get() = mediaType == MediaType.IMAGE && !isGif

    val isVideo: Boolean
        get() = mediaType == MediaType.VIDEO

    val isGif: Boolean
        get() = mimeType == "image/gif"

    val file: File
        get() = File(path)

    val uri: Uri
        get() = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(file)

    val thumbFile: File
        get() = File(thumbPath!!)

    val isPrepared: Boolean
        get() = width != null && height != null && (!isVideo || thumbPath != null)

    /**
     * Reads the size of an image, or of a video together with a thumbnail of its first frame (a
     * temporary file).
     */
    fun prepare() {
        if (isVideo) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                thumbPath = File.createTempFile("thumb", ".jpg").path
                FileOutputStream(thumbFile).use { retriever.getFrameAtTime(0)?.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            } finally {
                retriever.release()
            }
        } else {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            width = options.outWidth
            height = options.outHeight
        }
    }

    enum class MediaType {
        IMAGE,
        VIDEO
    }
}
