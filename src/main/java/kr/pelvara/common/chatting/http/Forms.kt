/*
 * Request bodies for the chat endpoints. Each names the partner by token and client type and
 * carries this user's id; TypingForm also carries the partner's id.
 */
package kr.pelvara.common.chatting.http

data class ChatForm(val otherToken: String?, val text: String, val otherClientType: String?, val userId: Long?)

data class FaceTalkForm(val otherToken: String?, val callId: String, val otherClientType: String?, val userId: Long?)

data class VoiceTalkForm(val otherToken: String?, val callId: String, val otherClientType: String?, val userId: Long?)

data class TypingForm(
    val otherToken: String?,
    val otherClientType: String?,
    val userId: Long?,
    val otherUserId: Long?,
    val message: String
)
