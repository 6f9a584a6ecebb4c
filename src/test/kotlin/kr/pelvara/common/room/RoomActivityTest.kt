/*
 * Tests the room screen for a saved friend room, id 1, between the app's user and a Stranger
 * client called friend, both served by a fake ChatServer. open adds the room to the server with
 * the right side as master, points friend's messages at the app user's token and starts
 * RoomActivity with a matching RoomDto. deliver hands the app user's queued pushes to the screen,
 * messages reads the chat rows, and stored reads room 1's ten latest stored messages. Together
 * they cover paged history, allowing and denying, chat both ways, the menu and closing the room.
 */
package kr.pelvara.common.room

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.TestServer
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.RefreshEvent
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.entity.dao.MessageDao
import kr.pelvara.common.entity.repository.MessageEntityRepository
import kr.pelvara.common.server.ChatServer
import kr.pelvara.common.server.Stranger
import kr.pelvara.common.deliverToApp
import kr.pelvara.common.messages
import kr.pelvara.common.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
class RoomActivityTest {
    private val server = ChatServer().also { TestServer.dispatcher = it }
    private val friend = Stranger(TestServer.server.url("/"), "friend")
    private val me get() = server.user(UserContext.getUniqueKey())
    /**
     * Kept so a test can reopen the room and drive pause, stop and destroy itself.
     */
    private lateinit var controller: ActivityController<RoomActivity>
    private val activity get() = controller.get()

    /**
     * Opens room 1 with the friend; master is the side that invited.
     */
    private fun open(master: Boolean, allow: Boolean) {
        val other = server.user(friend.key)
        // The first user given to Room is the inviting side.
        server.rooms += if (master) ChatServer.Room(1, me, other, allow) else ChatServer.Room(1, other, me, allow)
        // Makes the friend's messages go to the app's user.
        friend.partnerToken = me.token
        // master and allow match the server's room, so the screen and server agree on who invited
        // and whether chat is open.
        val dto = RoomDto(1, other.id, "Friend", null, Gender.FEMALE, other.token, "ANDROID", allow, master)
        controller = Robolectric.buildActivity(RoomActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RoomActivity::class.java).putExtra("key.room.dto", dto)).setup()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private val messages get() = activity.messages()

    private fun deliver() = server.deliverToApp(activity)

    /**
     * Newest first: after "hi" is sent and "yo" received, "yo" comes first.
     */
    private fun stored() = MessageEntityRepository.findLatest(1, 10).map { it.body.type to it.body.text }

    @Test
    fun historyShowsTheLatestPageThenOlderOnesAboveWhenScrolledToTheTop() {
        // 150 messages are stored for room 1 before the screen opens; it first shows the latest
        // 100, m51 to m150.
        for (i in 1..150) MessageDao.save(Message("m$i", Message.MessageType.OTHER_TEXT), 1L)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        open(master = true, allow = true)
        assertEquals((51..150).map { "m$it" }, messages.map { it.text })
        val list = view<ListView>(R.id.listViewChat)
        // Reaching the top loads the remaining 50 above, and selection moves to 50 so the former
        // first row stays in place.
        list.setSelection(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals((1..150).map { "m$it" }, messages.map { it.text })
        assertEquals(50, list.firstVisiblePosition)
    }

    @Test
    fun invitedSideAllowsOrDenies() {
        open(master = false, allow = false)
        // Subscribed after opening, so only the refresh posted by allowing is counted.
        val refresh = EventBus.getInstance().toObservable(RefreshEvent::class.java).test()
        assertEquals(View.VISIBLE, view<View>(R.id.layoutAllow).visibility)
        assertFalse(view<EditText>(R.id.editTextMessage).isEnabled)
        view<View>(R.id.buttonAllow).performClick()
        waitUntil { view<EditText>(R.id.editTextMessage).isEnabled }
        assertEquals(View.GONE, view<View>(R.id.layoutAllow).visibility)
        refresh.assertValueCount(1)
        // Allowing also sends the friend a ROOM_ALLOW push.
        assertEquals(listOf("ROOM_ALLOW"), friend.pushes().map { it.type })

        // Cleared so the reopened room 1 is the only one on the server; denying must delete it.
        server.rooms.clear()
        open(master = false, allow = false)
        view<View>(R.id.buttonDeny).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(server.rooms.isEmpty())
    }

    @Test
    fun invitingSideWaitsForThisRoomsAllowPush() {
        open(master = true, allow = false)
        assertEquals(View.VISIBLE, view<View>(R.id.textViewNeedAllow).visibility)
        // A ROOM_ALLOW for room 2 must leave this room waiting; only roomId 1 unlocks it.
        server.push(me, "ROOM_ALLOW", mapOf("roomId" to 2), null)
        deliver()
        assertEquals(View.VISIBLE, view<View>(R.id.textViewNeedAllow).visibility)
        server.push(me, "ROOM_ALLOW", mapOf("roomId" to 1), null)
        deliver()
        waitUntil { view<View>(R.id.textViewNeedAllow).visibility == View.GONE }
        assertTrue(view<EditText>(R.id.editTextMessage).isEnabled)
    }

    @Test
    fun chatInTheRoomReachesTheFriendAndIsStored() {
        open(master = true, allow = true)
        view<EditText>(R.id.editTextMessage).setText("hi")
        view<View>(R.id.buttonSend).performClick()
        // Waits until the sent row no longer shows as sending.
        waitUntil { !messages.last().sending }
        val sent = friend.pushes().single { it.type == "MESSAGE" }.json
        assertTrue(sent.contains("\"roomId\":1") && sent.contains("hi"))
        // Both pushes are queued and handed over by the one deliver below.
        friend.say("yo")
        friend.typing("writing")
        deliver()
        assertEquals("yo", messages.last().text)
        assertEquals(listOf("OTHER_TEXT" to "yo", "ME_TEXT" to "hi"), stored())
        // The friend's typing text shows in a row of the chat list.
        val typing = view<ListView>(R.id.listViewChat).findViewById<TextView>(R.id.textViewMessageTypingMessage)
        assertEquals("writing", typing.text.toString())
    }

    @Test
    fun menuReportsAndTransfersPointsToTheFriend() {
        open(master = true, allow = true)
        friend.say("spam")
        deliver()
        shadowOf(activity).clickMenuItem(R.id.action_report)
        shadowOf(Looper.getMainLooper()).idle()
        val report = (activity.supportFragmentManager.findFragmentByTag("ReportDialog") as DialogFragment).dialog!!
        report.findViewById<View>(R.id.radioButtonObscene).performClick()
        report.findViewById<View>(R.id.buttonReport).performClick()
        waitUntil { server.reports.isNotEmpty() }
        // The report carries the chosen type and the friend's server id as targetId.
        assertEquals("OBSCENE" to server.user(friend.key).id.toString(), server.reports[0]["type"] to server.reports[0]["targetId"])

        shadowOf(activity).clickMenuItem(R.id.action_transfer_point)
        shadowOf(Looper.getMainLooper()).idle()
        val transfer = (activity.supportFragmentManager.findFragmentByTag("PointTransferDialog") as DialogFragment).dialog as AlertDialog
        transfer.findViewById<EditText>(R.id.editTextPoint)!!.setText("15")
        transfer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Transferring 15 points must raise the friend's balance to 115.
        waitUntil { server.user(friend.key).point == 115 }
    }

    @Test
    fun closingMarksTheLastReceivedMessageReadAndLeavesTheRoom() {
        // Counts the requests the server recorded whose line starts with "POST /chat/exit".
        val exits = { server.requests.count { it.startsWith("POST /chat/exit") } }
        open(master = true, allow = true)
        friend.say("bye")
        deliver()
        // While the screen is open, the received message stays unread.
        assertFalse(MessageEntityRepository.findLastMessage(1)!!.isRead())
        assertEquals(0, exits())
        // Marking read is checked right after destroy, but the exit request is awaited, as it
        // completes on another thread.
        controller.pause().stop().destroy()
        assertTrue(MessageEntityRepository.findLastMessage(1)!!.isRead())
        waitUntil { exits() == 1 }
    }
}
