/*
 * A chat-screen panel that takes the soft keyboard's place and offers attachment actions: album
 * media, photo or video capture, a timed image, an audio file, face or voice calls, and a content
 * agreement banner. The host must call setMinScreenHeight to add and size the inflated layout, and
 * setPresenter before any action is tapped. toggleKeyboard, showAttachView and hideAttachView
 * switch between panel and keyboard by changing the window's soft-input mode and this view's own
 * height, tracked in attachShown. Album and capture results go back to the host Activity with
 * request codes 0, 2, 3 and 4.
 */
package kr.pelvara.common.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kotlinx.android.synthetic.main.layout_attach_view.view.*
import kr.pelvara.common.ChattingPresenter
import kr.pelvara.common.R
import kr.pelvara.common.common.Common
import kr.pelvara.common.dialog.PermissionRequestDialog
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.twilio.FaceTalkDialog
import kr.pelvara.common.twilio.VoiceTalkDialog
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.ChatNotifier
import kr.pelvara.common.util.DimensionUtils
import kr.pelvara.common.util.FileUtil
import kr.pelvara.common.util.PrefStore
import kr.pelvara.common.util.processWithProgress
import kr.pelvara.common.util.showKeyboard

/**
 * The context is cast to Activity and RxAppCompatActivity throughout, so this view only works when
 * inflated inside an RxAppCompatActivity.
 */
class AttachView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Zero means setupLayout has not run yet; setMinScreenHeight uses this to add root only once.
     */
    private var minScreenHeight: Int = 0
    /**
     * Panel height when open; while it is 0, showAttachView shows the keyboard instead.
     */
    private var expandedHeight = 0
    private var attachShown = false
    private var editText: EditText? = null
    private lateinit var presenter: ChattingPresenter
    private lateinit var root: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflated with no parent, so the synthetic view references used in setupLayout are only
        // found after setMinScreenHeight adds root to this layout.
        root = LayoutInflater.from(context).inflate(R.layout.layout_attach_view, null)
    }

    fun setEditText(editText: EditText) {
        this.editText = editText
    }

    /**
     * Acts on the first call, or later only when the new height is smaller; larger values are
     * ignored. For example 600 first adds root and lays out, then 500 lays out again, then 700
     * does nothing.
     */
    fun setMinScreenHeight(minScreenHeight: Int) {
        if (minScreenHeight < this.minScreenHeight) {
            setupLayout(minScreenHeight)
        } else if (this.minScreenHeight == 0) {
            // Must come before setupLayout, whose view lookups need root attached.
            addView(root)
            setupLayout(minScreenHeight)
        }
    }

    fun setPresenter(presenter: ChattingPresenter) {
        this.presenter = presenter
    }

    private fun setupLayout(minScreenHeight: Int) {
        this.minScreenHeight = minScreenHeight
        // Example: a 2000 px screen, 1200 px minimum and 80 dp at density 3 (240 px) give 560 px,
        // so each of the two rows gets 280 px.
        expandedHeight = ChatNotifier.screenHeight() - minScreenHeight - DimensionUtils.dpToPx(80)

        // The agreement banner stays visible until buttonAgree stores the flag.
        layoutAgreement.visibility = if (PrefStore.getBoolean("agreement.ugc", false)) View.GONE else View.VISIBLE
        layout1Floor.layoutParams.height = expandedHeight / 2
        layout2Floor.layoutParams.height = expandedHeight / 2
        requestLayout()

        layoutAudioFile.setOnClickListener {
            // When a permission is missing, a request dialog is shown and the tap is dropped, so
            // the user must tap again after granting.
            if (!checkOrRequestPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) return@setOnClickListener
            presenter.sendAudioFile()
        }
        layoutTakePhotoAlbum.setOnClickListener {
            if (!checkOrRequestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) return@setOnClickListener
            // Request code 0 marks an album pick in the Activity's result handling.
            val pickMediaIntent = Intent(context, MediaPickActivity::class.java)
            (context as Activity).startActivityForResult(pickMediaIntent, 0)
        }
        layoutTakePhotoCapture.setOnClickListener {
            if (!checkOrRequestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) return@setOnClickListener
            // The file is created first and handed to the camera as a FileProvider URI under the
            // app's authority string, so the capture is written there; request code 2.
            val imageFile = FileUtil.createImageFile()
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.authority), imageFile))
            (context as Activity).startActivityForResult(captureIntent, 2)
        }
        layoutVideoFile.setOnClickListener {
            if (!checkOrRequestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) return@setOnClickListener
            FileUtil.prepareVideoDir()
            val videoFile = FileUtil.createVideoFile()
            val captureIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.authority), videoFile))
            // MediaStore treats quality 0 as low quality; the result comes back with request code
            // 3.
            captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            (context as Activity).startActivityForResult(captureIntent, 3)
        }
        layoutImageTimeoutFile.setOnClickListener {
            if (!checkOrRequestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA)) return@setOnClickListener
            // Asks for confirmation before capturing; request code 4 keeps this apart from an
            // ordinary photo capture with code 2.
            AlertDialog.Builder(context)
                    .setTitle(R.string.timeout_image_message)
                    .setMessage(R.string.timeout_image_message_description)
                    .setPositiveButton(R.string.capture) { dialog, which ->
                        val timeoutImageFile = FileUtil.createImageFile()
                        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.authority), timeoutImageFile))
                        (context as Activity).startActivityForResult(captureIntent, 4)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        }
        layoutCall.setOnClickListener {
            // Position 0 of the list is face talk and 1 is voice talk; the converter passes each
            // string through as its label.
            val dialog = ListDialogFragment(
                    listOf(
                            Common.getString(R.string.facetalk),
                            Common.getString(R.string.voicetalk)
                    ),
                    converter = { it },
                    listener = { _, position ->
                        when (position) {
                            0 -> { // facetalk
                                // This return leaves only the list listener, so no call dialog is
                                // built without the permissions.
                                if (!checkOrRequestPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)) return@ListDialogFragment
                                val twilioFacetalkDescriptionDialog = FaceTalkDialog()
                                twilioFacetalkDescriptionDialog.setPresenter(presenter)
                                twilioFacetalkDescriptionDialog.setReceiver(false)

                                // The user is fetched first and flatMap then switches to the
                                // points request, so setUser runs before setRequiredPoint with the
                                // face-talk price; the dialog is added by the lambda handed to
                                // processWithProgress.
                                ApiClient.getService().getUser()
                                        .doOnNext { ranchatUserDto ->
                                            twilioFacetalkDescriptionDialog.setUser(ranchatUserDto)
                                        }
                                        .flatMap { ApiClient.getService().pointsObservable() }
                                        .doOnNext { pointProperty -> twilioFacetalkDescriptionDialog.setRequiredPoint(pointProperty.faceTalkPrice) }
                                        .processWithProgress(
                                                context,
                                                {
                                                    (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                                                            .add(twilioFacetalkDescriptionDialog, "twilioFacetalkDescriptionDialog")
                                                            .commit()
                                                }
                                        )
                            }
                            1 -> { // voicetalk
                                // Voice talk needs only the microphone, unlike face talk which
                                // also needs the camera.
                                if (!checkOrRequestPermissions(android.Manifest.permission.RECORD_AUDIO)) return@ListDialogFragment

                                val twilioVoiceTalkDescriptionDialog = VoiceTalkDialog()
                                twilioVoiceTalkDescriptionDialog.setPresenter(presenter)
                                twilioVoiceTalkDescriptionDialog.setReceiver(false)

                                ApiClient.getService().getUser()
                                        .doOnNext { twilioVoiceTalkDescriptionDialog.setUser(it) }
                                        .flatMap { ApiClient.getService().pointsObservable() }
                                        .doOnNext { twilioVoiceTalkDescriptionDialog.setRequiredPoint(it.voiceTalkPrice) }
                                        .processWithProgress(
                                                context,
                                                {
                                                    (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                                                            .add(twilioVoiceTalkDescriptionDialog, "twilioVoiceTalkDescriptionDialog")
                                                            .commit()
                                                }
                                        )
                            }
                        }
                    }
            )
            (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                    .add(dialog, "CallTypeSelectDialog")
                    .commit()
        }

        // Storing the flag keeps the banner hidden on later setupLayout calls.
        buttonAgree.setOnClickListener {
            layoutAgreement.visibility = View.GONE
            PrefStore.putBoolean("agreement.ugc", true)
        }
    }

    /**
     * When the panel is open it is collapsed without its own relayout and the keyboard is shown
     * instead; otherwise the panel opens.
     */
    fun toggleKeyboard() {
        if (attachShown) {
            hideAttachView(false)
            editText?.showKeyboard()
        } else {
            showAttachView()
        }
    }

    /**
     * Restores ADJUST_RESIZE so the keyboard resizes the window again, and collapses the panel to
     * zero height; the call is ignored when the panel is already closed.
     */
    fun hideAttachView(requestLayout: Boolean = true) {
        if (!attachShown) return
        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        layoutParams.height = 0
        attachShown = false
        if (requestLayout) requestLayout()
    }

    fun showAttachView() {
        if (attachShown) return
        // Before setup has given a height, showing the keyboard is the fallback.
        if (expandedHeight == 0) {
            editText?.showKeyboard()
            return
        }
        (context as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        layoutParams.height = expandedHeight
        attachShown = true
        ChatNotifier.onAttachShown(context)
        requestLayout()
    }

    /**
     * Returns true only when it actually hid the panel, so a caller can tell whether this view
     * handled the dismissal.
     */
    fun dismissIfShown(): Boolean {
        return if (attachShown) {
            hideAttachView()
            true
        } else {
            false
        }
    }

    /**
     * Returns true only when every listed permission is granted. At the first denied one it shows
     * a single PermissionRequestDialog covering all the listed permissions and returns false; for
     * example, with CAMERA granted and storage denied the dialog still lists and requests both.
     */
    private fun checkOrRequestPermissions(vararg permissions: String): Boolean {
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                val dialog = PermissionRequestDialog()
                // The request uses the dialog's own context when its action runs, with request
                // code 0.
                dialog.setAction { ActivityCompat.requestPermissions(dialog.context as RxAppCompatActivity, permissions, 0) }
                dialog.setPermissions(permissions.toList())
                (context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                        .add(dialog, "permissionRequestDialog")
                        .commit()
                return false
            }
        }
        return true
    }
}
