package kr.pelvara.common.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kr.pelvara.common.R
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.message.MailBoxActivity

/**
 * The side drawer of the chat screen: the partner, and the way to the app's other screens.
 */
class DrawerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.textViewMailbox).setOnClickListener { context.startActivity(Intent(context, MailBoxActivity::class.java)) }
    }

    private val textViewPartner: TextView
        get() = findViewById(R.id.textViewPartner)

    /**
     * Shows who the current partner is.
     */
    fun refreshUserInfo() {
        textViewPartner.text = UserContext.getOtherNickname() ?: context.getString(R.string.no_partner)
    }
}
