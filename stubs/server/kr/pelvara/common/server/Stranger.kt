// A second client of the stand-in chat server, used as the app would use it: a test plays the
// stranger with it.
package kr.pelvara.common.server

import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class Stranger(private val server: HttpUrl, val key: String, private val country: String = "KR") {
    private val client = OkHttpClient()
    private val gson = Gson()
    var partnerToken: String? = null
    val received = mutableListOf<ChatServer.Push>()

    fun call(method: String, path: String, body: RequestBody? = null): String {
        val request = Request.Builder().url(server.resolve(path)!!).method(method, body)
            .header("USER-UNIQUE-KEY", key).header("USER-COUNTRY", country).build()
        client.newCall(request).execute().use {
            check(it.isSuccessful) { "$path: ${it.code} ${it.body?.string()}" }
            return it.body!!.string()
        }
    }

    fun post(path: String, json: Map<String, Any?> = emptyMap()) =
        call("POST", path, gson.toJson(json).toRequestBody("application/json".toMediaType()))

    fun match() = post("chat/match")

    fun exit() = post("chat/exit")

    fun say(text: String) = post("chat/message", mapOf("otherToken" to partnerToken, "text" to text, "otherClientType" to "ANDROID"))

    fun typing(text: String) = post("chat/typing", mapOf("otherToken" to partnerToken, "message" to text))

    /**
     * Sends a file as the app does: "image" (or "image/7" for one shown in the chat), "audio" or "video".
     */
    fun upload(path: String, part: String, bytes: ByteArray, query: String = "") = call("POST", "chat/$path$query",
        MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", partnerToken!!)
            .addFormDataPart(part, "$part.bin", bytes.toRequestBody())
            .build())

    /**
     * Takes the pushes the server queued for the stranger; a CONNECT makes its sender the partner.
     */
    fun pushes(): List<ChatServer.Push> {
        val pushes = gson.fromJson(call("GET", "pushes"), Array<ChatServer.Push>::class.java).toList()
        pushes.filter { it.type == "CONNECT" }.forEach {
            partnerToken = gson.fromJson(it.json, Map::class.java)["fromToken"] as String
        }
        received += pushes
        return pushes
    }
}
