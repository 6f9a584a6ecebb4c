/*
 * Collects free-text feedback in a dialog and sends it to the server together with a block of app
 * and device details. Typing toggles the confirm button, confirming builds the message and calls
 * sendFeedback, and cancel just closes the dialog.
 */
package kr.pelvara.common.widget

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import kr.pelvara.common.R
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.ToastUtils
import kr.pelvara.common.util.onTextChanged
import kr.pelvara.common.util.subscribeWithContext

class FeedbackDialog : LayoutDialogFragment() {

    /**
     * Runs at construction, so layoutResId is already set before any lifecycle callback such as
     * onViewCreated.
     */
    init {
        layoutResId = R.layout.dialog_feedback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Confirm is enabled whenever the field holds any character, including only spaces.
            requireView().findViewById<EditText>(R.id.editTextFeedback).onTextChanged {
                noticeContent ->
                requireView().findViewById<Button>(R.id.buttonConfirm).isEnabled = noticeContent.isNotEmpty()
            }

            requireView().findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
                val feedbackContent = requireView().findViewById<EditText>(R.id.editTextFeedback).text.toString().trim()
                // Enabling only checks for non-empty text, so whitespace-only input can still
                // reach here; this check makes it send nothing.
                if (feedbackContent.isBlank()) return@setOnClickListener
                // trimIndent drops the common indentation and the empty first line, but keeps the
                // whitespace line after it, so the separator starts below the user's text.
                val deviceInfo = """
                            
                            -------------------------
                            
                            App Version : ${ToastUtils.getAppVersion(requireContext())}
                            Device : ${Build.DEVICE}
                            User Key : ${UserContext.getUniqueKey()}
                            OS : ${Build.VERSION.SDK_INT}
                            MANUFACTURER : ${Build.MANUFACTURER}
                            """.trimIndent()
        
                val completable = ApiClient.getService().sendFeedback(feedbackContent + deviceInfo)
                // The toast and dismiss sit in the callback given to subscribeWithContext, so the
                // dialog does not close as soon as the request is started.
                completable.subscribeWithContext(requireContext()) {
                    Toast.makeText(requireContext(), R.string.sended_feedback, Toast.LENGTH_SHORT).show()
                    dismiss()
                }
            }
            requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
                dismiss()
            }
        }
}
