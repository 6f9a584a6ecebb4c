/*
 * Drives the settings screens through Robolectric: auto greetings, the premium page, the payment
 * list and feedback. Each test builds the chat screen or a settings activity and clicks its views.
 * It then runs the main looper so posted work, such as billing callbacks and dialog commits, takes
 * place. Finally it checks the views, the stored preference or the in-memory ChatServer that
 * answers the app's requests. Billing is steered by the BillingClient stub's static fields, which
 * are set before the activity that reads them is built.
 */
package kr.pelvara.common.setting

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.R
import kr.pelvara.common.TestServer
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.itemViews
import kr.pelvara.common.payment.PaymentActivity
import kr.pelvara.common.server.ChatServer
import kr.pelvara.common.setting.premium.AutoGreetingMessageActivity
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity
import kr.pelvara.common.util.PrefStore
import kr.pelvara.common.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server with no users,
     * mails or purchases.
     */
    private val server = ChatServer().also { TestServer.dispatcher = it }
    /**
     * A getter, so each use looks up the current user; the server creates that user on the first
     * lookup.
     */
    private val me get() = server.user(UserContext.getUniqueKey())

    /**
     * Runs what is queued on the main looper, such as the billing stub's posted callbacks and the
     * fragment transactions a click starts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Taps a drawer entry of the chat screen and returns the chat screen.
     */
    private fun drawer(item: Int): FragmentActivity = Robolectric.buildActivity(ChattingActivity::class.java).setup().get().also {
        it.findViewById<View>(item).performClick()
        idle()
    }

    private fun dialogView(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    @Test
    fun autoGreetingsAreAddedListedDeletedAndTheSwitchIsKept() {
        // The drawer entry starts the greeting screen; its intent is replayed so the activity
        // opens as it would from chat.
        val intent = shadowOf(drawer(R.id.textViewAutoGreeting)).nextStartedActivity
        val activity = Robolectric.buildActivity(AutoGreetingMessageActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewAutoGreetingMessage)
        val switch = activity.findViewById<Switch>(R.id.switchAutoGreetingMessage)
        fun add(text: String) {
            activity.findViewById<View>(R.id.fabAddAutoGreetingMessage).performClick()
            idle()
            val dialog = dialogView(activity, "AddAutoGreetingDialog")
            dialog.findViewById<EditText>(R.id.editTextAutoGreetingMessage).setText(text)
            dialog.findViewById<View>(R.id.buttonConfirm).performClick()
            idle()
        }
        // Blank text adds nothing and leaves the switch off; the dialog is then dismissed so the
        // next add finds only the new one.
        add("   ")
        assertEquals(0, list.adapter!!.itemCount)
        assertFalse(switch.isChecked)
        activity.supportFragmentManager.findFragmentByTag("AddAutoGreetingDialog")!!.let { (it as DialogFragment).dismiss() }
        add("hi there")
        assertEquals(listOf("hi there"), list.itemViews().map { (it as TextView).text.toString() })
        // The first greeting turns the switch on and stores it under the key
        // auto.greeting.message.
        assertTrue(switch.isChecked && PrefStore.getBoolean("auto.greeting.message", false))

        list.itemViews()[0].performClick()
        // Tapping a greeting asks for confirmation in an AlertDialog; the most recent one is
        // confirmed.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, list.adapter!!.itemCount)

        // Built anew with the list empty, the screen still shows the switch on, so the switch does
        // not follow whether any greeting is left.
        val restarted = Robolectric.buildActivity(AutoGreetingMessageActivity::class.java).setup().get()
        assertTrue(restarted.findViewById<Switch>(R.id.switchAutoGreetingMessage).isChecked)
    }

    private fun premium(): PremiumSubscriptionActivity {
        // Set before building, so the billing stub, which reads products when queried, has a price
        // to report.
        BillingClient.products["premium_month"] = "$4.99"
        return Robolectric.buildActivity(PremiumSubscriptionActivity::class.java).setup().get().also { idle() }
    }

    @Test
    fun premiumShowsPriceBenefitAndSubscriptionTimes() {
        // Has to lie after the current time: the server reports ACTIVE or CANCEL only while
        // expiredAt is in the future, and NONE otherwise.
        val expiry = Date(1_900_000_000_000)
        val shown = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expiry)
        me.expiredAt = expiry
        for ((state, extra) in listOf("ACTIVE" to "Renews on $shown", "CANCEL" to "Expires on $shown", "NONE" to null)) {
            me.subscription = state
            val activity = premium()
            val price = activity.findViewById<TextView>(R.id.textViewSubscribePrice)
            waitUntil { price.visibility == View.VISIBLE }
            assertEquals("$4.99/month", price.text)
            waitUntil { activity.findViewById<TextView>(R.id.textViewPremiumBenefit).text == server.benefit }
            val line = activity.findViewById<TextView>(R.id.textViewPremiumExtraDescription)
            // takeIf turns a hidden line into null, so the NONE case expects no extra line.
            assertEquals(extra, line.text.toString().takeIf { line.visibility == View.VISIBLE })
        }
    }

    @Test
    fun premiumOpensPaymentAndTheStoresSubscriptionPage() {
        val activity = premium()
        waitUntil { activity.findViewById<View>(R.id.textViewSubscribePrice).visibility == View.VISIBLE }
        activity.findViewById<Button>(R.id.buttonSubscribePremium).performClick()
        assertEquals(PaymentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.layoutPremiumSubscriptionInfo).performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://play.google.com/store/account/subscriptions", store.action to store.dataString)

        // A failed billing setup makes the page show cannot_buy and finish.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        val failed = premium()
        assertEquals(failed.getString(R.string.cannot_buy), ShadowToast.getTextOfLatestToast())
        assertTrue(failed.isFinishing)
    }

    @Test
    fun paymentListsProductsAndSendsOnlyPaidPurchases() {
        BillingClient.products["points_100"] = "₩1,200"
        BillingClient.products["premium_month"] = "$4.99"
        val activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listViewProduct)
        waitUntil { list.adapter?.count == 2 }
        // Labels come from the server's products in its order (100 points, 30 days) with the
        // billing stub's price, so the points product is item 0.
        assertEquals(listOf("100 points: ₩1,200", "30 days of premium: $4.99"), (0..1).map { list.adapter.getItem(it) })

        list.performItemClick(null, 0, 0)
        idle()
        // While paid is false the stub reports a pending purchase; the sleep and second idle give
        // any request time to reach the server before checking that none did.
        Thread.sleep(300)
        idle()
        assertTrue(server.purchases.isEmpty())
        BillingClient.paid = true
        list.performItemClick(null, 0, 0)
        // A paid purchase of points_100 adds its 100 to the 100 points a new user starts with,
        // giving 200.
        waitUntil { me.point == 200 }
        assertEquals("points_100", server.purchases.single()["sku"].asString)
    }

    @Test
    fun feedbackReachesTheServerWithTheDeviceBlock() {
        val chat = drawer(R.id.textViewFeedback)
        val dialog = dialogView(chat, "FeedbackDialog")
        dialog.findViewById<EditText>(R.id.editTextFeedback).setText("   ")
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        dialog.findViewById<EditText>(R.id.editTextFeedback).setText("Love it")
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        waitUntil { chat.supportFragmentManager.findFragmentByTag("FeedbackDialog") == null }
        val sent = server.feedback.single()
        // The sent text is the typed line, then a dashed separator, then a device block that
        // includes the user's key.
        assertTrue(sent, sent.startsWith("Love it\n-------------------------\n") && sent.contains("User Key : ${me.key}"))
    }
}
