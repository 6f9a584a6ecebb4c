package kr.pelvara.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import kr.pelvara.common.R
import kr.pelvara.common.common.UserContext

/**
 * The side drawer of the chat screen.
 */
class DrawerView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val textViewPartner: TextView
        get() = findViewById(R.id.textViewPartner)

    /**
     * Shows who the current partner is.
     */
    fun refreshUserInfo() {
        textViewPartner.text = UserContext.getOtherNickname() ?: context.getString(R.string.no_partner)
    }
}
