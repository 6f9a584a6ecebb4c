/*
 * Sends the typed text to the server's bulk mail request and closes the screen once the request
 * completes.
 */
package kr.pelvara.common.message

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.subscribeWithContext

/**
 * Writes one mail that the server sends to many users.
 */
class BulkMessageActivity : RxAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bulk_message)
        setTitle(R.string.bulk_mail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<android.view.View>(R.id.buttonSend).setOnClickListener {
            val content = findViewById<EditText>(R.id.editTextMail).text.toString()
            // Blank or whitespace-only text sends nothing and gives no feedback.
            if (content.isBlank()) return@setOnClickListener
            // No error callback is passed, so a failed request leaves the screen open with the
            // text kept. Only success shows the toast and finishes.
            ApiClient.getService().sendBulkMail(content).subscribeWithContext(this) {
                Toast.makeText(this, R.string.mail_sent, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow just finishes this activity.
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        finish()
        return true
    }
}
