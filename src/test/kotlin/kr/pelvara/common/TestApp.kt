package kr.pelvara.common

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.MessageAdapter
import kr.pelvara.common.server.ChatServer
import android.view.View
import android.view.View.MeasureSpec
import kr.pelvara.common.widget.AttachView
import org.junit.Assert.assertTrue
import androidx.recyclerview.widget.RecyclerView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import kr.pelvara.common.common.App
import kr.pelvara.common.common.UserContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * The app as the tests start it: the "server.url" setting points at a local server first.
 */
class TestApp : App() {
    override fun onCreate() {
        TestServer.dispatcher = QueueDispatcher()
        // Robolectric keeps library singletons between tests: screens left open by an earlier test
        // must not hear this test's pushes.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        listOf<(String?) -> Unit>(UserContext::setOtherToken, UserContext::setOtherNickname, UserContext::setOtherClientType,
            UserContext::setOtherGender, UserContext::setOtherAvatarLink).forEach { it(null) }
        UserContext.setOtherUserId(null)
        UserContext.setRoomId(null)
        BillingClient.products.clear()
        BillingClient.paid = false
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK
        super.onCreate()
    }
}

/**
 * One local server for the whole run (the app reads its URL once); each test chooses who answers.
 */
object TestServer {
    var dispatcher: Dispatcher = QueueDispatcher()

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = TestServer.dispatcher.dispatch(request)
        }
        start()
        System.setProperty("server.url", url("/").toString())
    }

    fun enqueue(response: MockResponse) {
        server.url("/")
        (dispatcher as QueueDispatcher).enqueueResponse(response)
    }
}

/**
 * Runs the main looper until the condition holds, while the app's requests run on their threads.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/**
 * The chat rows a screen's listViewChat shows.
 */
fun Activity.messages(): List<Message> = findViewById<ListView>(R.id.listViewChat).adapter
    .let { (it as? HeaderViewListAdapter)?.wrappedAdapter ?: it }
    .let { (it as MessageAdapter).getData().filterNotNull() }

/**
 * Hands the app user's queued pushes to the app and lets the screen show them.
 */
fun ChatServer.deliverToApp(context: Context) {
    deliver(context, UserContext.getUniqueKey())
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Opens a chat screen's attach panel as on a phone: "+" brings up the keyboard, which lays the
 * window's content out shorter (adjustResize); "+" again puts the panel in the keyboard's place.
 */
fun Activity.openAttachPanel(): AttachView {
    val plus = findViewById<View>(R.id.imageViewFileAttach)
    plus.performClick()
    val content = window.decorView
    val (width, height) = content.width to content.height * 3 / 5
    content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    content.layout(0, 0, width, height)
    plus.performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return findViewById<AttachView>(R.id.attachView).also { assertTrue(it.height > 0) }
}

/**
 * Lays the list out tall enough for all its rows and returns them.
 */
fun RecyclerView.itemViews(): List<View> {
    measure(0, 0)
    layout(0, 0, 480, 4000)
    return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
}
