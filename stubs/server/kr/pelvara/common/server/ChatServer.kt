// Stand-in for the chat server (it cannot be had here): in memory, it answers the app's endpoints
// from its own state and queues a push for every user it relays something to. Users are known by
// the USER-UNIQUE-KEY header; pushes are {type, json} as the app's messaging service reads them.
package kr.pelvara.common.server

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import kr.pelvara.common.fcm.ChatMessagingService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date

class ChatServer : Dispatcher() {
    class User(val key: String, val id: Long) {
        val token = "token-$id"
        var nickname = "User$id"
        var gender = if (id % 2 == 0L) "FEMALE" else "MALE"
        var countryCode = "US"
        var point = 100
        var avatarLink: String? = null
        var partner: User? = null
        val pushes = mutableListOf<Push>()
        val banned = mutableSetOf<User>()
        var subscription = "NONE"
        var expiredAt: Date? = null
        val premium get() = expiredAt?.after(Date()) == true
    }

    class Mail(val id: Long, val from: User, val to: User, val content: String, val createdAt: Date = Date())

    class Push(val type: String, val json: String, @Transient val from: User?)

    class Room(val id: Long, val master: User, val invited: User, var allow: Boolean = false)

    val users = LinkedHashMap<String, User>()
    val rooms = mutableListOf<Room>()
    val mails = mutableListOf<Mail>()
    val feedback = mutableListOf<String>()
    val purchases = mutableListOf<JsonObject>()
    val products = mutableListOf<Map<String, Any>>(mapOf("skuName" to "points_100", "amount" to 100, "type" to "POINT"),
        mapOf("skuName" to "premium_month", "amount" to 30, "type" to "TIME"))
    var subscriptionProduct = "premium_month"
    var benefit = "Premium members greet strangers automatically and add friends without points."
    val reports = mutableListOf<Map<String, String>>()
    var faceTalkPrice = 30
    var voiceTalkPrice = 20
    /**
     * "METHOD /path key" of every request, for the host to see what a client asked.
     */
    val requests = mutableListOf<String>()
    var waiting: User? = null
        private set
    private val files = HashMap<String, ByteArray>()
    private var lastMailId = 0L
    private var lastRoomId = 0L
    private val gson = Gson()

    @Synchronized
    fun user(key: String) = users.getOrPut(key) { User(key, users.size + 1L) }

    /**
     * Takes the user's queued pushes; the senders of the messages among them learn they were read.
     */
    @Synchronized
    fun takePushes(key: String): List<Push> {
        val user = user(key)
        val taken = user.pushes.toList()
        user.pushes.clear()
        taken.filter { it.type.endsWith("MESSAGE") && it.type != "READ_MESSAGE" }.mapNotNull { it.from }.distinct()
            .forEach { push(it, "READ_MESSAGE", mapOf("fromToken" to user.token, "roomId" to roomId(user, it)), user) }
        return taken
    }

    /**
     * The host's part of push delivery: hands the user's pushes to the app's messaging service.
     */
    fun deliver(context: Context, key: String) {
        val service = Robolectric.setupService(ChatMessagingService::class.java)
        takePushes(key).forEach {
            service.onMessageReceived(RemoteMessage.Builder(context.packageName).setData(mapOf("type" to it.type, "json" to it.json)).build())
        }
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val me = user(request.getHeader("USER-UNIQUE-KEY") ?: "anonymous")
        requests += "${request.method} ${url.encodedPath} ${me.key}"
        request.getHeader("USER-COUNTRY")?.takeIf { it.isNotEmpty() }?.let { me.countryCode = it }
        val path = url.encodedPath.removePrefix("/").split("/")
        val query = { name: String -> url.queryParameter(name) }
        val form by lazy { form(request) }
        return when ("${request.method} ${path[0]}/${path.getOrElse(1) { "" }}") {
            "POST chat/match" -> ok(match(me))
            "POST chat/exit" -> ok(exit(me))
            "POST chat/message" -> relay(me, body(request), "MESSAGE") { mapOf("message" to it["text"].asString) }
            "POST chat/typing" -> relay(me, body(request), "TYPING") { mapOf("message" to it["message"].asString) }
            "POST chat/facetalk" -> relay(me, body(request), "FACETALK_MESSAGE") { mapOf("twilioRoomName" to it["callId"].asString) }
            "POST chat/voicetalk" -> relay(me, body(request), "VOICETALK_MESSAGE") { mapOf("twilioRoomName" to it["callId"].asString) }
            "POST chat/audio", "POST chat/video", "POST chat/image" -> upload(me, request, path)
            "GET files/${path.getOrElse(1) { "" }}" -> files[path[1]]?.let { MockResponse().setBody(Buffer().write(it)) } ?: error(404, "No such file")
            "GET users/me" -> json(userJson(me))
            "GET points/prices" -> json(mapOf("faceTalkPrice" to faceTalkPrice, "voiceTalkPrice" to voiceTalkPrice))
            "POST points/transfer" -> transfer(me, users.values.first { it.id == form["targetId"]!!.toLong() }, form["point"]!!.toInt())
            "GET matching-histories/${path.getOrElse(1) { "" }}" -> ok(Unit)
            "GET rooms/" -> json(rooms(me))
            "GET rooms/count" -> json(mapOf("roomCount" to roomsOf(me).size))
            "POST rooms/" -> addRoom(me, users.values.first { it.id == query("userId")!!.toLong() })
            "PUT rooms/${path.getOrElse(1) { "" }}" -> answerRoom(me, rooms.first { it.id == path[1].toLong() }, path[2] == "allow")
            "POST reports/" -> ok(reports.add(form + ("reporter" to me.id.toString())))
            "GET pushes/" -> json(takePushes(me.key))
            "POST feedback/" -> ok(feedback.add(form["content"]!!))
            "GET subscribe/" -> json(mapOf("productId" to subscriptionProduct))
            "GET subscribe/benefit" -> json(mapOf("benefitDescription" to benefit, "state" to if (me.premium) me.subscription else "NONE",
                "expiredAt" to me.expiredAt?.let { date(it) }))
            "GET payment/products" -> json(products)
            "POST payment/purchase" -> purchase(me, body(request))
            "GET messages/" -> json(mailbox(me))
            "POST messages/" -> ok(mail(me, users.values.first { it.id == form["receiverId"]!!.toLong() }, form["content"]!!))
            "POST messages/bulk" -> ok(users.values.filter { it !== me }.forEach { mail(me, it, form["content"]!!) })
            "DELETE messages/${path.getOrElse(1) { "" }}" -> json(mails.removeIf { it.id == path[1].toLong() && it.to === me }.let { mailbox(me) })
            "POST users/${path.getOrElse(1) { "" }}" -> ok(users.values.first { it.id == path[1].toLong() }.let { banned ->
                me.banned += banned
                mails.removeIf { it.to === me && it.from === banned }
            })
            else -> error(404, "No such endpoint")
        }
    }

    private fun match(me: User) {
        exit(me)
        val other = waiting
        if (other == null) {
            waiting = me
            return
        }
        waiting = null
        me.partner = other
        other.partner = me
        listOf(me to other, other to me).forEach { (to, about) ->
            push(to, "CONNECT", mapOf("userId" to about.id, "clientType" to "ANDROID", "countryCode" to about.countryCode,
                "nickname" to about.nickname, "gender" to about.gender, "remainPoint" to to.point, "preferGenderResult" to "NONE",
                "avatarLink" to about.avatarLink, "matchingHistoryId" to 0, "fromToken" to about.token), about)
        }
    }

    /**
     * Leaving the random chat ends a wait and tells the partner.
     */
    private fun exit(me: User) {
        if (waiting === me) waiting = null
        val partner = me.partner ?: return
        me.partner = null
        partner.partner = null
        push(partner, "DISCONNECT", mapOf("fromToken" to me.token), me)
    }

    /**
     * The friend room between the two, unless they are random partners now.
     */
    private fun roomId(a: User, b: User) =
        rooms.firstOrNull { setOf(it.master, it.invited) == setOf(a, b) }?.takeIf { a.partner !== b }?.id

    /**
     * Sends to the user whose token the form names: the random partner, or a friend (then the push
     * carries the room's id).
     */
    private fun relay(me: User, form: JsonObject, type: String, fields: (JsonObject) -> Map<String, Any?>): MockResponse {
        val to = users.values.firstOrNull { it.token == form["otherToken"]?.asString } ?: return error(400, "The stranger has left.")
        push(to, type, fields(form) + ("fromToken" to me.token) + ("roomId" to roomId(me, to)), me)
        return ok(Unit)
    }

    private fun upload(me: User, request: RecordedRequest, path: List<String>): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val parts = HashMap<String, Any>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"]!!
                val name = Regex("name=\"([^\"]+)\"").find(disposition)!!.groupValues[1]
                val fileName = Regex("filename=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                parts[name] = if (fileName == null) String(bytes) else {
                    val stored = "${files.size + 1}-$fileName"
                    files[stored] = bytes
                    request.requestUrl!!.resolve("/files/$stored").toString()
                }
            }
        }
        val url = request.requestUrl!!
        val size = mapOf("width" to url.queryParameter("width")?.toInt(), "height" to url.queryParameter("height")?.toInt())
        val (type, fields) = when (path[1]) {
            "audio" -> "AUDIO_MESSAGE" to mapOf("audioFullUrl" to parts["audio"])
            "video" -> "VIDEO_MESSAGE" to mapOf("videoFullUrl" to parts["video"], "videoThumbFullUrl" to parts["thumbImage"]) + size
            else -> if (path.size > 2) "IMAGE_MESSAGE" to mapOf("imageFullUrl" to parts["image"]) + size
            else "IMAGE_TIMEOUT_MESSAGE" to mapOf("imageFullUrl" to parts["image"], "timeout" to 5) + size
        }
        return relay(me, JsonObject().apply { addProperty("otherToken", parts["token"] as String) }, type) { fields }
    }

    fun mail(from: User, to: User, content: String) {
        if (from !in to.banned) mails += Mail(++lastMailId, from, to, content)
    }

    private fun mailbox(me: User) = mails.filter { it.to === me }.sortedByDescending { it.id }.map {
        mapOf("messageId" to it.id, "userId" to it.from.id, "nickname" to it.from.nickname, "gender" to it.from.gender,
            "avatarLink" to it.from.avatarLink, "content" to it.content,
            "createdAt" to date(it.createdAt))
    }

    private fun date(date: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date)

    /**
     * A paid purchase of points adds them; one of days makes the user premium for that long.
     */
    private fun purchase(me: User, request: JsonObject): MockResponse {
        val product = products.firstOrNull { it["skuName"] == request["sku"].asString } ?: return error(400, "No such product.")
        if (request["purchaseState"].asInt != 1) return error(400, "The purchase is not paid.")
        purchases += request
        val amount = product["amount"] as Int
        if (product["type"] == "TIME") {
            me.subscription = "ACTIVE"
            me.expiredAt = Date(System.currentTimeMillis() + amount * 86_400_000L)
            push(me, "PREMIUM", emptyMap(), null)
        } else {
            me.point += amount
            push(me, "POINT_CHANGE", mapOf("point" to me.point), null)
        }
        return ok(Unit)
    }

    private fun transfer(me: User, to: User, point: Int): MockResponse {
        if (point <= 0 || point > me.point) return error(400, "Not enough points.")
        me.point -= point
        to.point += point
        listOf(me, to).forEach { push(it, "POINT_CHANGE", mapOf("point" to it.point), null) }
        return ok(Unit)
    }

    /**
     * A fourth room costs 30 points unless the user is premium; answers the points left.
     */
    private fun addRoom(me: User, friend: User): MockResponse {
        if (roomsOf(me).size >= 3 && !me.premium) {
            if (me.point < 30) return error(400, "Not enough points.")
            me.point -= 30
        }
        rooms += Room(++lastRoomId, me, friend)
        return json(me.point)
    }

    private fun roomsOf(me: User) = rooms.filter { me in listOf(it.master, it.invited) }

    /**
     * The user's rooms as the user sees them: the friend's data, and master on the side that invited.
     */
    private fun rooms(me: User) = roomsOf(me).map {
        val friend = if (it.master === me) it.invited else it.master
        mapOf("roomId" to it.id, "userId" to friend.id, "nickname" to friend.nickname, "avatarLink" to friend.avatarLink,
            "gender" to friend.gender, "otherFcmToken" to friend.token, "otherClientType" to "ANDROID", "allow" to it.allow,
            "master" to (it.master === me))
    }

    private fun answerRoom(me: User, room: Room, allow: Boolean): MockResponse {
        if (room.invited !== me) return error(400, "Not your room.")
        if (allow) {
            room.allow = true
            push(room.master, "ROOM_ALLOW", mapOf("roomId" to room.id), me)
        } else {
            rooms -= room
        }
        return ok(Unit)
    }

    fun userJson(user: User) = mapOf("ranchatUserId" to user.id, "point" to user.point, "gender" to user.gender,
        "freeUntilSeconds" to 0, "nickname" to user.nickname, "countryCode" to user.countryCode, "languageCode" to "en",
        "premium" to user.premium, "avatarLink" to user.avatarLink)

    fun push(to: User, type: String, fields: Map<String, Any?>, from: User?) {
        to.pushes += Push(type, gson.toJson(fields.filterValues { it != null }), from)
    }

    private fun body(request: RecordedRequest) = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)

    private fun form(request: RecordedRequest) = request.body.readUtf8().split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun ok(@Suppress("UNUSED_PARAMETER") done: Any) = MockResponse()

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, message: String) = json(mapOf("message" to message)).setResponseCode(code)
}
