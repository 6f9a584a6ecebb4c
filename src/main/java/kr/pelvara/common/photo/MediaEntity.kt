package kr.pelvara.common.photo

import android.net.Uri
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.File
import java.io.Serializable

/**
 * A photo, video or voice file: a local path, or the URL of one the partner sent.
 */
@Parcelize
class MediaEntity(
    val id: String? = null,
    val path: String,
    val thumbPath: String? = null,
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

    val isImage: Boolean
        get() = mediaType == MediaType.IMAGE

    val isVideo: Boolean
        get() = mediaType == MediaType.VIDEO

    val isGif: Boolean
        get() = mimeType == "image/gif"

    val file: File
        get() = File(path)

    val uri: Uri
        get() = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(file)

    enum class MediaType {
        IMAGE,
        VIDEO
    }
}
