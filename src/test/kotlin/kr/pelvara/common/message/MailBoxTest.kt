/*
 * Drives the mailbox screen against a fake ChatServer that answers every HTTP request as
 * TestServer's dispatcher. Before each test two mails to the app's user are seeded, and the
 * mailbox is opened from the intent the chat screen's mailbox button starts, then awaited until it
 * shows two rows. The helpers read the rows as "Nickname: Content", fake a user's pull to refresh,
 * find the newest showing AlertDialog and pick an item from a row's popup menu. Results are
 * checked both on the screen and in server.mails.
 */
package kr.pelvara.common.message

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.hdodenhof.circleimageview.CircleImageView
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.R
import kr.pelvara.common.TestServer
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.event.type.MessageReadEvent
import kr.pelvara.common.itemViews
import kr.pelvara.common.server.ChatServer
import kr.pelvara.common.waitUntil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class MailBoxTest {
    private val server = ChatServer().also { TestServer.dispatcher = it }
    private val alice = server.user("alice").apply { nickname = "Alice"; gender = "FEMALE" }
    private val bob = server.user("bob").apply { nickname = "Bob"; gender = "MALE" }
    private val me get() = server.user(UserContext.getUniqueKey())
    /**
     * Subscribed at construction, so it also records the MessageReadEvent posted when the mailbox
     * opens.
     */
    private val read = EventBus.getInstance().toObservable(MessageReadEvent::class.java).test()
    private lateinit var activity: MailBoxActivity

    @Before
    fun open() {
        server.mail(alice, me, "Hi from Alice")
        server.mail(bob, me, "Hi from Bob")
        val chat = Robolectric.buildActivity(ChattingActivity::class.java).setup()
        chat.get().findViewById<View>(R.id.textViewMailbox).performClick()
        // Takes the intent the mailbox button started; the chat screen is then closed before the
        // mailbox is built from it.
        val intent = shadowOf(chat.get()).nextStartedActivity
        chat.pause().stop().destroy()
        activity = Robolectric.buildActivity(MailBoxActivity::class.java, intent).setup().get()
        // Two rows, one for each seeded mail.
        waitUntil { list.adapter?.itemCount == 2 }
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.listViewMessage)

    private fun shown() = list.itemViews().map { row ->
        listOf(R.id.textViewNickname, R.id.textViewContent).joinToString(": ") { row.findViewById<TextView>(it).text }
    }

    private val swipe get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutMessage)

    /**
     * The user's pull: the spinner shows and the layout tells its listener.
     */
    private fun pullToRefresh() {
        // Setting isRefreshing alone does not call the listener, so the private mListener is
        // fetched by reflection and called as a real pull would.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Dialogs shown earlier stay in the shown list, so the last one still showing is taken.
     */
    private fun latestDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

    /**
     * Opens the row's more button popup, calls its click listener with the chosen item, then idles
     * so the result appears.
     */
    private fun menu(row: Int, item: Int) {
        list.itemViews()[row].findViewById<View>(R.id.imageViewNaviMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mailShowsWithSenderTextTimeAndGenderColoursAndReloads() {
        // Bob's mail, seeded second, is listed above Alice's.
        assertEquals(listOf("Bob: Hi from Bob", "Alice: Hi from Alice"), shown())
        val alicesRow = list.itemViews()[1]
        assertEquals("0 minutes ago", alicesRow.findViewById<TextView>(R.id.textViewCreatedAt).text)
        // Alice is FEMALE and gets the red50 ring; Bob is MALE and gets blue50.
        assertEquals(activity.getColor(R.color.red50), alicesRow.findViewById<CircleImageView>(R.id.imageViewGender).borderColor)
        assertEquals(activity.getColor(R.color.blue50), list.itemViews()[0].findViewById<CircleImageView>(R.id.imageViewGender).borderColor)
        // Opening the mailbox posted exactly one read event.
        read.assertValueCount(1)

        server.mail(alice, me, "Again")
        pullToRefresh()
        // The third mail shows only after the refresh asks the server again, and the spinner is
        // then off.
        waitUntil { list.adapter?.itemCount == 3 }
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun aFailedReloadStopsTheSpinnerWhenTheRetryIsCancelled() {
        // Every request from here fails with 500, so the refresh fails and a retry dialog appears.
        TestServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        pullToRefresh()
        waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        // The negative button cancels the retry; the spinner must stop anyway.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun banningRemovesTheSendersMailOnlyWhenConfirmed() {
        // Row 0 is Bob's mail. Declining the first confirmation leaves it; confirming the second
        // removes it.
        menu(0, R.id.action_ban)
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        menu(0, R.id.action_ban)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Alice: Hi from Alice"), shown())
    }

    @Test
    fun deletingShowsTheListWithoutThatMail() {
        // Row 1 is Alice's mail, so Bob's remains.
        menu(1, R.id.action_delete)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(listOf("Bob: Hi from Bob"), shown())
    }

    @Test
    fun tappingARowRepliesToItsSender() {
        // Row 1 is Alice's mail, so the reply dialog must address her.
        list.itemViews()[1].performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("SendMailDialog") != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag("SendMailDialog") as DialogFragment).dialog as AlertDialog
        assertEquals("Mail from ${me.nickname}", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        dialog.findViewById<EditText>(R.id.editTextMail)!!.setText("Hello Alice")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Compared by identity: the reply must be recorded as sent to the alice object itself.
        waitUntil { server.mails.any { it.to === alice } }
        assertEquals(me to "Hello Alice", server.mails.last().let { it.from to it.content })
    }

    @Test
    fun bulkMailGoesToManyUsers() {
        activity.findViewById<View>(R.id.fabBulkMessage).performClick()
        // The bulk screen is built from the intent the button started.
        val bulk = Robolectric.buildActivity(BulkMessageActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        bulk.findViewById<EditText>(R.id.editTextMail).setText("Hello all")
        bulk.findViewById<View>(R.id.buttonSend).performClick()
        waitUntil { bulk.isFinishing }
        // The bulk text must reach exactly the two users who had mailed the app's user.
        assertEquals(setOf(alice, bob), server.mails.filter { it.content == "Hello all" }.map { it.to }.toSet())
    }
}
