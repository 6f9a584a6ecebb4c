// Stand-in for the Android Image Cropper library (no registry here serves it), with the members
// the app calls. Its screen shows the picture and hands back a copy of it, uncropped.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    private const val EXTRA_RESULT = "crop.result"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /**
     * Null data throws here; the real library returns null.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data!!.getParcelableExtra(EXTRA_RESULT)!!)

    class ActivityBuilder(private val uri: Uri) {
        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, CropImageActivity::class.java).setData(uri), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(val uri: Uri)

    internal fun result(uri: Uri) = Intent().putExtra(EXTRA_RESULT, uri)
}

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent.data!!
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                text = "Crop"
                setOnClickListener { finishWithCopy(source) }
            })
            addView(ImageView(context).apply {
                setImageBitmap(contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) })
            })
        })
    }

    /**
     * Copies the picture unchanged, where the real cropper saves the cropped area.
     */
    private fun finishWithCopy(source: Uri) {
        val target = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        contentResolver.openInputStream(source)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
        setResult(RESULT_OK, CropImage.result(Uri.fromFile(target)))
        finish()
    }
}
