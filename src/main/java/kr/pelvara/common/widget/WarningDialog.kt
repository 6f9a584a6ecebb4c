/*
 * Shows the warning title and message with a single confirm button. The button has no listener, so
 * pressing it just dismisses the dialog.
 */
package kr.pelvara.common.widget

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R

/**
 * The conduct warning shown when the chat opens.
 */
class WarningDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.warning_title)
            .setMessage(R.string.warning_message)
            .setPositiveButton(R.string.confirm, null)
            .create()
}
