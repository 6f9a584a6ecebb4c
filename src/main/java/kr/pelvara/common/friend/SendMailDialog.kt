/*
 * Shows an input dialog titled with the sender's nickname, and passes non-blank text to the mail
 * request for the chosen receiver.
 */
package kr.pelvara.common.friend

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.R
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.widget.inputDialog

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

    /**
     * Both setters must run before the dialog is created. Otherwise the title is formatted with a
     * null nickname and receiverId stays 0. A blank entry makes the callback return null without
     * calling sendMail.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        inputDialog(getString(R.string.mail_from, myInfo?.nickname), EditText(requireContext()).apply { id = R.id.editTextMail },
            R.string.mail_sent) { content -> content.takeIf { it.isNotBlank() }?.let { ApiClient.getService().sendMail(receiverId, it) } }
}
