package kr.pelvara.common.fcm

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the chat server's pushes: "type" names the FcmType and "json" is its payload. A type
 * the app does not know is broadcast as "UNKNOWN", which the chat screens listen for.
 */
class ChatMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"] ?: return
        val fcmType = FcmType.values().firstOrNull { it.name == type }
        if (fcmType == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("UNKNOWN"))
        } else {
            fcmType.handle(this, message.data["json"] ?: "")
        }
    }
}
