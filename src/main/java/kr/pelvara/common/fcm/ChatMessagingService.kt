package kr.pelvara.common.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the chat server's pushes: "type" names the FcmType and "json" is its payload.
 */
class ChatMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val type = message.data["type"] ?: return
        FcmType.valueOf(type).handle(this, message.data["json"] ?: "")
    }
}
