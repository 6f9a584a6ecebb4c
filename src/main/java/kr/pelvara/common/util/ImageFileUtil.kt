package kr.pelvara.common.util

import android.graphics.BitmapFactory

object ImageFileUtil {
    /**
     * (width, height) of the image at path; nulls when it cannot be read.
     */
    fun getImageSize(path: String?): Pair<Int?, Int?> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        return Pair(options.outWidth.takeIf { it > 0 }, options.outHeight.takeIf { it > 0 })
    }
}
