package kr.pelvara.common.widget

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.subscribeWithContext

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
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.transfer_point_to, nickname))
            .setView(editText)
            .setPositiveButton(R.string.send, null)
            .setNegativeButton(R.string.cancel, null)
            .create().apply {
                setOnShowListener {
                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        val point = editText.text.toString().toIntOrNull() ?: return@setOnClickListener
                        ApiClient.getService().transferPoint(userId, point).subscribeWithContext(requireContext()) {
                            Toast.makeText(requireContext(), R.string.transfer_point_completed, Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    }
                }
            }
    }
}
