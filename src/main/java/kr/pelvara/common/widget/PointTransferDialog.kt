/*
 * Builds a numeric input dialog titled with nickname. On send, it asks the API to move the typed
 * points to userId. Both setters must run before the dialog is created, since onCreateDialog reads
 * the fields then; an unset userId stays 0.
 */
package kr.pelvara.common.widget

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R
import kr.pelvara.common.util.ApiClient

/**
 * Gives some of the user's points to the partner.
 */
class PointTransferDialog : DialogFragment() {
    private var nickname: String? = null
    private var userId = 0L

    fun setNickname(nickname: String?) {
        this.nickname = nickname
    }

    fun setUserId(userId: Long) {
        this.userId = userId
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext()).apply {
            id = R.id.editTextPoint
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        // Text that isn't an Int, such as empty or too large, gives null, so pressing send does
        // nothing. Typing 10 calls transferPoint(userId, 10).
        return inputDialog(getString(R.string.transfer_point_to, nickname), editText, R.string.transfer_point_completed) { text ->
            text.toIntOrNull()?.let { ApiClient.getService().transferPoint(userId, it) }
        }
    }
}
