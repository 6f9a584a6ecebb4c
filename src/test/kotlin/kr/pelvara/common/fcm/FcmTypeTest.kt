/*
 * Tests how each FcmType turns a push's JSON into effects in the app: a local broadcast carrying a
 * chat Message or DTO, an event on the EventBus, stored stranger details in UserContext, or a
 * toast. Before each test a receiver on the LocalBroadcastManager collects into received every
 * broadcast whose action is an FcmType name or "UNKNOWN". push clears that list, runs one type's
 * handler and idles the main looper so queued broadcasts arrive, then returns the single
 * broadcast. Bus events are recorded by TestObservers subscribed before the pushes they check.
 */
package kr.pelvara.common.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.PointChangedEvent
import kr.pelvara.common.bus.event.PremiumEvent
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FcmTypeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Filled only by the receiver registered in listen; push empties it before each handler runs.
     */
    private val received = mutableListOf<Intent>()

    @Before
    fun listen() {
        // Registered again for each test, since JUnit builds a new test instance per test.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter().apply { FcmType.values().forEach { addAction(it.name) }; addAction("UNKNOWN") })
    }

    /**
     * Returns null when zero broadcasts arrive, and also when more than one does, because of
     * singleOrNull.
     */
    private fun push(type: String, json: String): Intent? {
        received.clear()
        // valueOf throws for a name that is not an FcmType constant, so unknown types are tested
        // through the messaging service instead.
        FcmType.valueOf(type).handle(context, json)
        // LocalBroadcastManager delivers through a main-thread handler, so nothing reaches
        // received until the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        return received.singleOrNull()?.also { assertEquals(type, it.action) }
    }

    /**
     * Both !! make the test fail when no broadcast arrives or it carries no Message extra.
     */
    private fun message(type: String, json: String) =
        push(type, json)!!.getParcelableExtra<Message>(AbstractFcmDto.EXTRA_MESSAGE)!!

    @Test
    fun eachPushIsBroadcastWithItsChatMessage() {
        assertEquals("hi", message("MESSAGE", """{"message":"hi","fromToken":"t1"}""").text)
        // The pushed width 40 and height 30 must come through unchanged in the message's media.
        val image = message("IMAGE_MESSAGE", """{"imageFullUrl":"http://s/a.jpg","width":40,"height":30}""")
        assertEquals(MessageType.OTHER_IMAGE, image.messageType)
        assertEquals(listOf("http://s/a.jpg", 40, 30), listOf(image.media!!.path, image.media!!.width, image.media!!.height))
        // The JSON number 5 arrives as the Long timeout 5L.
        assertEquals(5L, message("IMAGE_TIMEOUT_MESSAGE", """{"imageFullUrl":"http://s/b.jpg","timeout":5}""").timeout)
        assertEquals(MessageType.OTHER_AUDIO, message("AUDIO_MESSAGE", """{"audioFullUrl":"http://s/a.m4a"}""").messageType)
        assertEquals("http://s/t.jpg", message("VIDEO_MESSAGE", """{"videoFullUrl":"http://s/v.mp4","videoThumbFullUrl":"http://s/t.jpg"}""").media!!.thumbPath)
        assertEquals("call-1", message("FACETALK_MESSAGE", """{"twilioRoomName":"call-1"}""").callId)
        assertEquals(MessageType.OTHER_VOICE_TALK, message("VOICETALK_MESSAGE", """{"twilioRoomName":"call-2"}""").messageType)
        assertEquals("Maintenance at noon", message("NOTICE", """{"message":"Maintenance at noon"}""").text)
        // An empty body still gives a message, with the app's localized stranger_out text.
        assertEquals(context.getString(R.string.stranger_out), message("DISCONNECT", "{}").text)
        val typing = push("TYPING", """{"message":"writ"}""")!!
        assertEquals("writ", (typing.getSerializableExtra(AbstractFcmDto.EXTRA_DTO) as TypingFcmDto).message)
        // READ_MESSAGE is still broadcast, but with no Message extra.
        assertNull(push("READ_MESSAGE", "{}")!!.getParcelableExtra<Message>(AbstractFcmDto.EXTRA_MESSAGE))
    }

    @Test
    fun connectStoresTheStrangerAndOnlySuccessPostsThePoints() {
        // Subscribed before either CONNECT, so every PointChangedEvent posted by them is recorded.
        val points = EventBus.getInstance().toObservable(PointChangedEvent::class.java).map { it.point }.test()
        // Each field is copied into UserContext as the stranger's details, and a SYSTEM line is
        // broadcast.
        val line = message("CONNECT", """{"userId":7,"clientType":"IOS","countryCode":"KR","nickname":"Mina",
            "gender":"FEMALE","remainPoint":40,"preferGenderResult":"SUCCESS","avatarLink":"http://s/m.png","fromToken":"tok-7"}""")
        assertEquals(listOf(7L, "Mina", "tok-7", "IOS", "FEMALE", "http://s/m.png"), listOf(UserContext.getOtherUserId(),
            UserContext.getOtherNickname(), UserContext.getOtherToken(), UserContext.getOtherClientType(),
            UserContext.getOtherGender(), UserContext.getOtherAvatarLink()))
        assertEquals(MessageType.SYSTEM, line.messageType)
        // preferGenderResult SUCCESS shows the deduct_point toast.
        assertEquals(context.getString(R.string.deduct_point), ShadowToast.getTextOfLatestToast())
        // FAILURE shows not_deduct_point and posts no point event, so only the first push's 40 is
        // recorded.
        push("CONNECT", """{"userId":8,"nickname":"Jun","gender":"MALE","remainPoint":10,"preferGenderResult":"FAILURE"}""")
        assertEquals(context.getString(R.string.not_deduct_point), ShadowToast.getTextOfLatestToast())
        points.assertValues(40)
    }

    @Test
    fun pointAndPremiumPushesPostEventsInsteadOfBroadcasting() {
        // Subscribing for Any records events of every class, in posting order, which the indexed
        // checks below rely on.
        val events = EventBus.getInstance().toObservable(Any::class.java).test()
        // assertNull proves these two pushes are not broadcast at all.
        assertNull(push("POINT_CHANGE", """{"point":25}"""))
        assertNull(push("PREMIUM", "{}"))
        // Only the RoomAllowEvent it posts is checked here, not its broadcast.
        push("ROOM_ALLOW", """{"roomId":3}""")
        assertEquals(25, (events.values()[0] as PointChangedEvent).point)
        assertTrue(events.values()[1] is PremiumEvent)
        assertEquals(3L, (events.values()[2] as RoomAllowEvent).roomId)
    }

    @Test
    fun aPushOfATypeTheAppDoesNotKnowIsBroadcastAsUnknown() {
        // The type travels in the message's data map, as from a real push, and reaches the
        // service's lookup instead of FcmType.valueOf.
        Robolectric.setupService(ChatMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("type" to "BOGUS_TYPE", "json" to "{}")).build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("UNKNOWN"), received.map { it.action })
    }

    @Test
    fun emptyJsonDoesNothing() {
        // An empty JSON string makes handle return null and broadcast nothing.
        assertNull(FcmType.MESSAGE.handle(context, ""))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(received.isEmpty())
    }
}
