package kr.pelvara.common.widget

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kr.pelvara.common.R
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.message.MailBoxActivity
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity

/**
 * The side drawer of the chat screen: the partner, and the way to the app's other screens.
 */
class DrawerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        mapOf(R.id.textViewMailbox to MailBoxActivity::class.java, R.id.textViewAutoGreeting to AutoGreetingMessageActivity::class.java,
            R.id.textViewPremium to PremiumSubscriptionActivity::class.java).forEach { (id, screen) ->
            findViewById<View>(id).setOnClickListener { context.startActivity(Intent(context, screen)) }
        }
        findViewById<View>(R.id.textViewFeedback).setOnClickListener {
            FeedbackDialog().show((context as FragmentActivity).supportFragmentManager, "FeedbackDialog")
        }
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
