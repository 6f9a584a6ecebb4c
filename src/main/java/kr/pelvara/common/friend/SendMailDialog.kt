package kr.pelvara.common.friend

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.subscribeWithContext

/**
 * Writes a mail to one user, signed with the user's own profile.
 */
class SendMailDialog : DialogFragment() {
    private var myInfo: RanchatUserDto? = null
    private var receiverId = 0L

    fun setMyInfo(myInfo: RanchatUserDto) {
        this.myInfo = myInfo
    }

    fun setReceiverId(receiverId: Long) {
        this.receiverId = receiverId
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val editText = EditText(requireContext()).apply { id = R.id.editTextMail }
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.mail_from, myInfo?.nickname))
            .setView(editText)
            .setPositiveButton(R.string.send, null)
            .setNegativeButton(R.string.cancel, null)
            .create().apply {
                setOnShowListener {
                    getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        val content = editText.text.toString()
                        if (content.isBlank()) return@setOnClickListener
                        ApiClient.getService().sendMail(receiverId, content).subscribeWithContext(requireContext()) {
                            Toast.makeText(requireContext(), R.string.mail_sent, Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                    }
                }
            }
    }
}
