/*
 * Checks the dialogs shown when a request made through RxExtensions fails with a given HTTP
 * status. failWith queues one response on the shared TestServer, sends getUser from a plain
 * BaseActivity and waits, while the request runs on its own thread, for the latest dialog to show.
 * The message property reads the text an AlertDialog shows. Requests made with processWithProgress
 * are also checked, whose failure dialog must be told apart from the progress dialog.
 */
package kr.pelvara.common.http

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kr.pelvara.common.BaseActivity
import kr.pelvara.common.R
import kr.pelvara.common.TestServer
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.RxExtensions
import kr.pelvara.common.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RetrofitManagerTest {
    /**
     * Built again for each test, since JUnit makes a new instance per test method.
     */
    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    private fun failWith(code: Int, body: String = "{}"): AlertDialog {
        TestServer.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // Both handlers are null: only the failure dialog is under test.
        RxExtensions.process(ApiClient.getService().getUser(), activity, null, null)
        // The request finishes on another thread, so waitUntil idles the main looper until the
        // dialog shows.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun badRequestShowsTheServersMessage() {
        assertEquals("Nickname is taken", failWith(400, """{"message":"Nickname is taken"}""").message)
    }

    @Test
    fun badRequestWithAnEmptyOrNonJsonBodyStillShowsADialog() {
        // An empty 400 body gives an empty message, and a non-JSON one gives "Client Error". Each
        // dialog is dismissed so the next failWith waits on a new one.
        assertEquals("", failWith(400, "").apply { dismiss() }.message)
        assertEquals("Client Error", failWith(400, "Bad input").apply { dismiss() }.message)
        TestServer.enqueue(MockResponse().setResponseCode(400))
        // With processWithProgress, the same empty 400 shows the bad_request string instead.
        RxExtensions.processWithProgress(ApiClient.getService().getUser(), activity, null, null)
        // The as? check skips the progress dialog, which may be the latest dialog before the
        // failure shows.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(activity.getString(R.string.bad_request), (ShadowDialog.getLatestDialog() as AlertDialog).message)
    }

    @Test
    fun bannedDialogClosesTheScreen() {
        val dialog = failWith(401)
        assertEquals(activity.getString(R.string.banned_user_description), dialog.message)
        // The positive button of the 401 dialog finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun upgradeRequiredShowsTheUpgradeDialog() {
        assertEquals(activity.getString(R.string.need_upgrade_descrption), failWith(426).message)
    }

    @Test
    fun retryDialogSendsTheRequestAgain() {
        var user: RanchatUserDto? = null
        // Queued in order: the 500 answers the first try, and the user JSON answers the retry.
        TestServer.enqueue(MockResponse().setResponseCode(500))
        TestServer.enqueue(MockResponse().setBody("""{"ranchatUserId":1,"point":5,"gender":"MALE","freeUntilSeconds":0,
            "nickname":"Bo","countryCode":"KR","languageCode":"ko"}"""))
        RxExtensions.processWithProgress(ApiClient.getService().getUser(), activity, { user = it }, null)
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.server_error), dialog.message)
        // Pressing retry sends getUser again, and the success handler gets the second response.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { user != null }
        assertEquals("Bo", user!!.nickname)
    }
}
