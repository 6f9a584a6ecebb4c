/*
 * Drives ChattingActivity under Robolectric against a fake ChatServer and a scripted second
 * client, Stranger. The tests cover matching, messaging, menus, attachments, notifications and
 * recreation. Pushes reach the app through deliver, and the stranger fetches its own with pushes,
 * so each test interleaves actions with these calls and waitUntil polls. Computation-scheduler
 * time is virtual and moves only with time.advanceTimeBy, while posted main-thread work runs when
 * the main looper is idled. Each test starts after the dialog left by setup has been confirmed.
 */
package kr.pelvara.common

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.entity.repository.AutoGreetingMessageRepository
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.server.ChatServer
import kr.pelvara.common.server.Stranger
import kr.pelvara.common.util.FileUtil
import kr.pelvara.common.util.PrefStore
import kr.pelvara.common.widget.AttachView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

@RunWith(RobolectricTestRunner::class)
class ChattingActivityTest {
    /**
     * Holds the server-side state that assertions read directly: users, the waiting user, rooms,
     * reports and requests.
     */
    private val server = ChatServer()
    private val stranger = Stranger(TestServer.server.url("/"), "stranger")
    private val time = TestScheduler()
    private lateinit var controller: ActivityController<ChattingActivity>
    /**
     * Read through the controller each time, because recreate replaces the activity instance and a
     * held reference would point at the old one.
     */
    private val activity get() = controller.get()
    /**
     * The server's record of the app's own user, found by UserContext's key. Tests change its
     * points and premium expiry through it.
     */
    private val me get() = server.user(UserContext.getUniqueKey())

    @Before
    fun start() {
        // Routes TestServer's requests to this test's new ChatServer, so no server state carries
        // over between tests.
        TestServer.dispatcher = server
        // The first test expects a red50 profile border for this partner.
        server.user("stranger").gender = "FEMALE"
        // Installed before the activity is built, so every computation-scheduler task the app
        // creates waits on this clock.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        controller = Robolectric.buildActivity(ChattingActivity::class.java).setup()
        click(latestDialog())
    }

    @After
    fun close() {
        // A destroyed activity cannot be driven through pause again, so teardown is skipped for
        // it; the handler reset keeps the virtual clock out of later tests.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        RxJavaPlugins.reset()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private val messages get() = activity.messages()

    private fun deliver() = server.deliverToApp(activity)

    /**
     * Puts the app in the server's waiting slot and lets the stranger match with it. The stranger
     * then fetches its pushes and the match is delivered to the app, whose first message is then
     * the join notice.
     */
    private fun match() {
        view<View>(R.id.buttonReChatting).performClick()
        waitUntil { server.waiting === me }
        stranger.match()
        stranger.pushes()
        deliver()
    }

    /**
     * Each poll first fetches the stranger's pushes, so it sees what the app sent since the last
     * poll.
     */
    private fun strangerGets(type: String) = waitUntil { stranger.pushes(); stranger.received.any { it.type == type } }

    private fun send(text: String) {
        view<EditText>(R.id.editTextMessage).setText(text)
        view<View>(R.id.buttonSend).performClick()
    }

    /**
     * The shown list includes closed dialogs. This picks the last AlertDialog still showing and
     * throws if there is none.
     */
    private fun latestDialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

    private fun click(dialog: AlertDialog, button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog.getButton(button).performClick()
        // Idling runs the work the click posted to the main thread, so its effects are visible on
        // return.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogOf(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    /**
     * A real 4x3 PNG, so sizes read from the image match the ?width=4&height=3 queries.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun matchShowsTheStrangerAndEnablesInput() {
        // Without a partner, the rechat tap shows the progress layout before the server pairs
        // anyone.
        view<View>(R.id.buttonReChatting).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.layoutProgress).visibility)
        waitUntil { server.waiting === me }
        stranger.match()
        deliver()
        assertEquals("A stranger from South Korea has joined.", messages.last().text)
        assertTrue(view<EditText>(R.id.editTextMessage).isEnabled)
        assertEquals(View.INVISIBLE, view<View>(R.id.layoutProgress).visibility)
        // The typing notice reaches the app through the next deliver and fills the stranger's row
        // in the chat list.
        stranger.pushes()
        stranger.typing("writ")
        deliver()
        val footer = view<ListView>(R.id.listViewChat)
        assertEquals("User1", footer.findViewById<TextView>(R.id.textViewStrangerName).text)
        assertEquals(activity.getColor(R.color.red50), footer.findViewById<CircleImageView>(R.id.imageViewProfile).borderColor)
        // The drawer is expected to show the partner as User1, the name the typing row showed.
        view<View>(R.id.imageViewHamburger).performClick()
        assertEquals("User1", view<TextView>(R.id.textViewPartner).text)
    }

    @Test
    fun sendingTextReachesTheStrangerOnlyWithAPartner() {
        // With no partner, the send is refused: a sending_warning alert appears and the appended
        // row is marked failed.
        send("lonely")
        assertEquals(activity.getString(R.string.sendding_warning), latestDialog().findViewById<TextView>(R.id.alertTitle)!!.text)
        assertTrue(messages.last().failed)
        match()
        val count = messages.size
        // Empty text adds no row, so the count stays as it was after matching.
        send("")
        assertEquals(count, messages.size)
        send("hello")
        val hello = messages.last()
        assertEquals(listOf(MessageType.ME_TEXT, "hello"), listOf(hello.messageType, hello.text))
        waitUntil { !hello.sending }
        assertFalse(hello.failed)
        strangerGets("MESSAGE")
        // single also checks that exactly one MESSAGE push arrived.
        assertTrue(stranger.received.single { it.type == "MESSAGE" }.json.contains("hello"))
    }

    @Test
    fun everyKindOfStrangerMessageBecomesARow() {
        match()
        val token = stranger.partnerToken
        // All of these happen before one deliver call, and the rows are expected in the same
        // order.
        stranger.say("hi")
        // The two image uploads differ only in path. The first should become a plain image row and
        // the second a timed one.
        stranger.upload("image/1", "image", png(), "?width=4&height=3")
        stranger.upload("image", "image", png(), "?width=4&height=3")
        stranger.upload("audio", "audio", byteArrayOf(1, 2))
        stranger.upload("video", "video", byteArrayOf(3, 4), "?width=4&height=3")
        stranger.post("chat/facetalk", mapOf("otherToken" to token, "callId" to "c1"))
        stranger.post("chat/voicetalk", mapOf("otherToken" to token, "callId" to "c2"))
        server.push(me, "NOTICE", mapOf("message" to "Be kind"), null)
        deliver()
        // drop(1) skips the join notice at index 0, so messages[3] is the timed image.
        assertEquals(listOf(MessageType.OTHER_TEXT, MessageType.OTHER_IMAGE, MessageType.OTHER_IMAGE_TIME_OUT, MessageType.OTHER_AUDIO,
            MessageType.OTHER_VIDEO, MessageType.OTHER_FACE_TALK, MessageType.OTHER_VOICE_TALK, MessageType.SYSTEM),
            messages.drop(1).map { it.messageType })
        assertEquals(5L, messages[3].timeout)

        send("seen?")
        waitUntil { !messages.last().sending }
        // A just-sent message is unread. It shows as read only after the stranger has fetched it
        // and a further deliver reaches the app.
        assertFalse(messages.last().isRead())
        strangerGets("MESSAGE")
        deliver()
        assertTrue(messages.last().isRead())

        stranger.typing("typing...")
        deliver()
        val typingText = view<ListView>(R.id.listViewChat).findViewById<TextView>(R.id.textViewMessageTypingMessage)
        assertEquals(View.VISIBLE to "typing...", typingText.visibility to typingText.text.toString())
        // Three virtual seconds plus a looper drain are enough for the typing row to hide.
        time.advanceTimeBy(3, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, typingText.visibility)
    }

    @Test
    fun typingSendsOneNoticeTwoSecondsAfterTheLastKey() {
        match()
        // "h" and the blank text are each left alone for 3 virtual seconds, yet neither is
        // expected to produce a notice.
        for (text in listOf("h", "   ")) {
            view<EditText>(R.id.editTextMessage).setText(text)
            time.advanceTimeBy(3, TimeUnit.SECONDS)
        }
        // "he" is replaced after 1 second and sends nothing. "hey", left 2 seconds, is the single
        // text expected in the one TYPING push.
        view<EditText>(R.id.editTextMessage).setText("he")
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        view<EditText>(R.id.editTextMessage).setText("hey")
        time.advanceTimeBy(2, TimeUnit.SECONDS)
        strangerGets("TYPING")
        assertEquals(listOf("""{"message":"hey","fromToken":"token-2"}"""),
            stranger.received.filter { it.type == "TYPING" }.map { it.json })
    }

    @Test
    fun partnerLeavingDisablesTheInput() {
        match()
        // After the partner leaves, the input is disabled and the rechat layout is shown for a new
        // match.
        stranger.exit()
        deliver()
        assertEquals(activity.getString(R.string.stranger_out), messages.last().text)
        assertFalse(view<EditText>(R.id.editTextMessage).isEnabled)
        assertEquals(View.VISIBLE, view<View>(R.id.layoutReChatting).visibility)
    }

    @Test
    fun backWithAPartnerAsksAndTellsTheStranger() {
        match()
        // With a partner, back only opens a confirmation. Confirming finishes the activity and
        // sends the stranger a DISCONNECT.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        click(latestDialog())
        assertTrue(activity.isFinishing)
        strangerGets("DISCONNECT")
    }

    @Test
    fun backWithoutAPartnerExitsAtOnce() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rechatWithAPartnerAsksThenMatchesAgain() {
        match()
        // Confirming rechat clears the conversation, sends the old partner a DISCONNECT and puts
        // the app back in the waiting slot.
        view<View>(R.id.imageViewRechatting).performClick()
        click(latestDialog())
        assertEquals(View.VISIBLE, view<View>(R.id.layoutProgress).visibility)
        assertTrue(messages.isEmpty())
        strangerGets("DISCONNECT")
        waitUntil { server.waiting === me }
    }

    @Test
    fun autoGreetingIsSentOnlyForPremiumUsers() {
        // The greeting is switched on and stored, but me has no future expiry yet.
        PrefStore.putBoolean("auto.greeting.message", true)
        AutoGreetingMessageRepository.add("Nice to meet you")
        match()
        waitUntil { server.requests.contains("GET /users/me ${me.key}") }
        // A fixed pause and a looper drain let any greeting the app would send after that request
        // go out, so the none check below is not vacuous.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        stranger.pushes()
        assertTrue(stranger.received.none { it.type == "MESSAGE" })

        // An expiry one day ahead (86,400,000 ms) makes the user premium for the next match.
        me.expiredAt = Date(System.currentTimeMillis() + 86_400_000L)
        stranger.exit()
        deliver()
        match()
        strangerGets("MESSAGE")
        // Takes the first string value of each MESSAGE JSON. For example, JSON starting
        // {"message":"Nice to meet you" gives Nice to meet you. The one-element list proves a
        // single greeting.
        assertEquals(listOf("Nice to meet you"), stranger.received.filter { it.type == "MESSAGE" }.map { it.json.substringAfter(":\"").substringBefore("\"") })
    }

    /**
     * Opens the overflow popup and calls its item listener directly for id, then drains the looper
     * so the action's posted work runs.
     */
    private fun menu(id: Int) {
        view<View>(R.id.imageViewNaviMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun menuAddsTheFriendReportsAndTransfersPoints() {
        match()
        menu(R.id.action_add_room)
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.add_room_completed) }
        assertEquals(1, server.rooms.size)
        // Rooms 9 and 10 are inserted straight into the server, giving the user three.
        repeat(2) { server.rooms += ChatServer.Room(9L + it, me, server.user("friend$it")) }
        ShadowToast.reset()
        menu(R.id.action_add_room)
        // At three rooms the next add first shows a consume_30p confirmation. Confirming it leaves
        // 4 rooms and 70 points.
        waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.consume_30p), latestDialog().findViewById<TextView>(android.R.id.message)!!.text)
        click(latestDialog())
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.add_room_completed) }
        assertEquals(4 to 70, server.rooms.size to me.point)
        // As a premium user, a fifth add goes through without a dialog and the points stay at 70.
        me.expiredAt = Date(System.currentTimeMillis() + 86_400_000L)
        ShadowToast.reset()
        menu(R.id.action_add_room)
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.add_room_completed) }
        assertEquals(5 to 70, server.rooms.size to me.point)

        menu(R.id.action_report)
        val report = dialogOf("ReportDialog")
        report.findViewById<View>(R.id.radioButtonDirect).performClick()
        report.findViewById<View>(R.id.buttonReport).performClick()
        assertEquals(activity.getString(R.string.report_reason_detail), ShadowToast.getTextOfLatestToast())
        // The virtual clock moves 2 seconds before the second press. That press is expected to
        // file an ADVERTISE report against the stranger's id.
        time.advanceTimeBy(2, TimeUnit.SECONDS)
        report.findViewById<View>(R.id.radioButtonAdvertise).performClick()
        report.findViewById<View>(R.id.buttonReport).performClick()
        waitUntil { server.reports.isNotEmpty() }
        assertEquals("ADVERTISE" to "${server.user("stranger").id}", server.reports[0]["type"] to server.reports[0]["targetId"])

        menu(R.id.action_transfer_point)
        val transfer = dialogOf("PointTransferDialog") as AlertDialog
        transfer.findViewById<EditText>(R.id.editTextPoint)!!.setText("10")
        click(transfer)
        waitUntil { server.user("stranger").point == 110 }
    }

    @Test
    fun aFriendAddedInTheChatOpensFromTheDrawer() {
        match()
        menu(R.id.action_add_room)
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.add_room_completed) }
        // Filling the drawer list takes a server round trip, so the test waits for one entry. The
        // adapter holds nicknames, so item 0 reads User1.
        view<View>(R.id.imageViewHamburger).performClick()
        val friends = view<ListView>(R.id.listViewRooms)
        waitUntil { friends.adapter.count == 1 }
        assertEquals("User1", friends.adapter.getItem(0))
        friends.performItemClick(null, 0, 0L)
        // The click only records the started intent. Building RoomActivity from it checks that the
        // passed room opens titled with the friend's name.
        val room = Robolectric.buildActivity(RoomActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("User1", room.title)
    }

    private fun attach(): AttachView {
        shadowOf(activity.application).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        return activity.openAttachPanel()
    }

    /**
     * The camera's part: it writes the capture where it was asked to, then answers.
     */
    private fun capture(bytes: ByteArray, before: () -> Unit = {}) {
        // EXTRA_OUTPUT names the target file. Its path minus /files/ is taken relative to
        // filesDir, so /files/a.png becomes filesDir/a.png.
        val intent = shadowOf(activity).nextStartedActivityForResult
        val output = intent.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(activity.filesDir, output.path!!.removePrefix("/files/")).writeBytes(bytes)
        // before runs once the file exists and before the result arrives.
        before()
        // RESULT_OK with null data means the app must read the capture from the output file it
        // chose.
        shadowOf(activity).receiveResult(intent.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun attachPanelSendsPhotosVideosAndTimedPhotos() {
        match()
        attach()
        view<View>(R.id.layoutTakePhotoCapture).performClick()
        capture(png())
        val crop = shadowOf(activity).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        // Clicks the first child of the content root's first child, relying on it being the
        // control that finishes cropping with a result.
        cropper.findViewById<android.view.ViewGroup>(android.R.id.content).let { (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) }
            .performClick()
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)
        strangerGets("IMAGE_MESSAGE")
        assertTrue(stranger.received.last().json.contains("\"width\":4"))

        view<View>(R.id.layoutVideoFile).performClick()
        // Three bytes are no playable video, so the shadow retriever is given the size and a frame
        // for the video file's path.
        capture(byteArrayOf(1, 2, 3)) {
            val source = DataSource.toDataSource(FileUtil.getVideoFile()!!.path)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "3")
            ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        }
        strangerGets("VIDEO_MESSAGE")
        assertTrue(stranger.received.last().json.contains("videoThumbFullUrl"))

        // The timed photo asks for confirmation and is then sent with no crop step.
        view<View>(R.id.layoutImageTimeoutFile).performClick()
        click(latestDialog())
        capture(png())
        strangerGets("IMAGE_TIMEOUT_MESSAGE")
    }

    @Test
    fun attachPanelSendsVoiceAndTalkInvitationsAndAsksForPermissions() {
        match()
        val attachView = attach()
        val agreement = attachView.findViewById<View>(R.id.layoutAgreement)
        assertEquals(View.VISIBLE, agreement.visibility)
        attachView.findViewById<View>(R.id.buttonAgree).performClick()
        assertEquals(View.GONE, agreement.visibility)

        view<View>(R.id.layoutAudioFile).performClick()
        // The recording file the app created under filesDir/audio is given content before the send
        // is confirmed.
        File(activity.filesDir, "audio").listFiles()!!.single().writeBytes(byteArrayOf(5, 6))
        click(latestDialog())
        strangerGets("AUDIO_MESSAGE")

        // With 10 points, picking face talk (position 0) shows a dialog saying only 10, with its
        // positive button hidden.
        me.point = 10
        view<View>(R.id.layoutCall).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (dialogOf("CallTypeSelectDialog") as AlertDialog).listView.performItemClick(null, 0, 0L)
        waitUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains("only 10") == true } }
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        me.point = 100
        // Positions 0 and 1 are face talk and voice talk. With 100 points each dialog states the
        // balance, and confirming sends the invitation.
        for ((position, type) in listOf(0 to "FACETALK_MESSAGE", 1 to "VOICETALK_MESSAGE")) {
            view<View>(R.id.layoutCall).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (dialogOf("CallTypeSelectDialog") as AlertDialog).listView.performItemClick(null, position, 0L)
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("You have 100 points") == true }
            click(latestDialog())
            strangerGets(type)
        }

        // With CAMERA denied, no camera intent starts and a permissionRequestDialog fragment
        // appears instead.
        shadowOf(activity.application).denyPermissions(CAMERA)
        view<View>(R.id.layoutTakePhotoCapture).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("permissionRequestDialog") != null)

        // The agreement is expected to stay hidden after recreation.
        controller.recreate()
        assertEquals(View.GONE, attach().findViewById<View>(R.id.layoutAgreement).visibility)
    }

    @Test
    fun pushesAreNotifiedOnlyWhileTheChatIsNotInFront() {
        match()
        // While paused, the stranger's message becomes a notification carrying its text.
        controller.pause()
        stranger.say("are you there?")
        deliver()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        fun text() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(listOf("are you there?"), text())
        controller.resume()
        stranger.say("back")
        deliver()
        assertEquals(listOf("are you there?"), text())
        // After the next pause no notifications are expected, so the earlier one is gone by then.
        controller.pause()
        assertTrue(text().isEmpty())
    }

    @Test
    fun recreationKeepsTheMessagesAndThePartner() {
        controller.recreate()
        assertEquals(View.VISIBLE, view<View>(R.id.layoutReChatting).visibility)
        match()
        send("hello")
        waitUntil { !messages.last().sending }
        val before = messages.map { it.text }
        // Recreation keeps every message text in order, the enabled input and the partner's token
        // in UserContext.
        controller.recreate()
        assertEquals(before, messages.map { it.text })
        assertTrue(view<EditText>(R.id.editTextMessage).isEnabled)
        assertEquals(server.user("stranger").token, UserContext.getOtherToken())
    }
}
