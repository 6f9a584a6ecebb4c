/*
 * Builds a face or voice talk dialog by comparing the user's points with the price the caller set.
 * With too few points it shows the shortfall and offers only Cancel. Otherwise confirming asks the
 * presenter to send the talk.
 */
package kr.pelvara.common.twilio

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.ChattingPresenter
import kr.pelvara.common.R
import kr.pelvara.common.ranchatuser.RanchatUserDto

/**
 * Tells what a talk costs against the user's points; confirming invites the partner. The call
 * itself runs in the call service.
 */
abstract class TalkDialog(private val voice: Boolean) : DialogFragment() {
    private lateinit var presenter: ChattingPresenter
    private var receiver = false
    private var user: RanchatUserDto? = null
    private var requiredPoint = 0

    fun setPresenter(presenter: ChattingPresenter) {
        this.presenter = presenter
    }

    fun setReceiver(receiver: Boolean) {
        this.receiver = receiver
    }

    fun setUser(user: RanchatUserDto) {
        this.user = user
    }

    fun setRequiredPoint(requiredPoint: Int) {
        this.requiredPoint = requiredPoint
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no user set, the balance counts as 0. requiredPoint stays 0 unless set, so an unset
        // price passes any non-negative balance.
        val point = user?.point ?: 0
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(if (voice) R.string.voicetalk else R.string.facetalk)
            .setNegativeButton(R.string.cancel, null)
        // For example, 30 points against a price of 50 gives the not-enough message with both
        // numbers and no invite button.
        return if (point < requiredPoint) {
            builder.setMessage(getString(R.string.talk_not_enough_point, requiredPoint, point)).create()
        } else {
            // setPresenter must run before the invite button is tapped, or reading the lateinit
            // presenter throws.
            builder.setMessage(getString(R.string.talk_price, requiredPoint, point))
                .setPositiveButton(R.string.talk_invite) { _, _ -> presenter.sendTalk(voice) }
                .create()
        }
    }
}

class FaceTalkDialog : TalkDialog(false)

class VoiceTalkDialog : TalkDialog(true)
