/*
 * Stand-in for the app's backend server (event details, event database files, v3 messaging,
 * notifications, attendee visibility). A JDK HttpServer on 127.0.0.1 that answers each call from the
 * data it was given through its methods or sent by the app; nothing is canned.
 */
package com.pelnenix.stubs

import com.pelnenix.bearing.client.model.SyncDateHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Paths (after [url]):
 * - GET  /v2/events/{oid}: `{"event": event}`, with `database_url` naming /databases/{oid} when a
 *   database file is held; 404 for an unknown oid.
 * - GET  /databases/{oid}: the event's database file; 404 when none.
 * - PUT  /v3/messaging/channels `{"user_oids": [...], "device_id"}`: the channel of exactly those
 *   users, made when new: `{"oid", "name", "users": [{"oid"}], "blocked_by": [oid...]}`.
 * - GET  /v3/messaging/subscriptions?device_id=: `{"channels": [...]}`, the channels requested from
 *   that device or holding the user bound to it ([bindDevice]).
 * - PUT  /v3/messaging/block `{"channel_oid", "user_oid", "block", "device_id"}`: the channel's other
 *   users block (or unblock) user_oid: they are added to (removed from) `blocked_by`; replies the
 *   channel; 404 unknown channel, 400 user not in it.
 * - POST /v3/messaging/carbon_copy `{"text", "sender_oid", "sender_name", "receiver_oid",
 *   "receiver_name", "send_date"}`: kept ([carbonCopies]), echoed; 400 without text or oids.
 * - GET  /v1/notifications?event_oid=&since=: JSON array of that event's notifications whose
 *   `created_at` is at or after `since`, oldest first; 400 without event_oid or with a bad since.
 * - POST /v1/attendees/visible/{eventOid} `{"ident"}`: that user becomes visible in the event's
 *   attendee list ([isVisible]); `{"event_oid", "ident", "visible": true}`; 404 unknown event, 400
 *   without ident.
 * Dates are the app's REST timestamps (UTC, read by SyncDateHelper.parseDateTimeString).
 */
class BackendServer {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val events = LinkedHashMap<String, JSONObject>()
    private val databases = HashMap<String, File>()
    private val notifications = HashMap<String, MutableList<JSONObject>>()
    private val channels = ArrayList<Channel>()
    private val deviceUsers = HashMap<String, String>()
    private val carbonCopies = ArrayList<JSONObject>()
    private val visible = HashSet<Pair<String, String>>()

    private class Channel(val oid: String, val users: List<String>) {
        val blockedBy = LinkedHashSet<String>()
        val devices = HashSet<String>()

        fun toJSON(): JSONObject = JSONObject()
            .put("oid", oid)
            .put("name", "channel.$oid")
            .put("users", JSONArray(users.map { JSONObject().put("oid", it) }))
            .put("blocked_by", JSONArray(blockedBy.toList()))
    }

    /** Base address, e.g. http://127.0.0.1:41234 (after [start]). */
    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): BackendServer {
        val executor = Executors.newCachedThreadPool().also { executor = it }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            setExecutor(executor)
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Holds [event] (keyed by its "oid") and, when given, the database file served for it. */
    @JvmOverloads
    @Synchronized
    fun putEvent(event: JSONObject, database: File? = null) {
        val oid = event.getString("oid")
        events[oid] = JSONObject(event.toString())
        if (database != null) databases[oid] = database
    }

    /** Holds a notification (any JSON, `created_at` read for since) for the event. */
    @Synchronized
    fun putNotification(eventOid: String, notification: JSONObject) {
        notifications.getOrPut(eventOid) { ArrayList() }.add(JSONObject(notification.toString()))
    }

    /** Holds a channel of these users, blocked by [blockedBy]; returns it as served. */
    @JvmOverloads
    @Synchronized
    fun addChannel(userOids: List<String>, blockedBy: List<String> = emptyList()): JSONObject =
        channelOf(userOids).apply { this.blockedBy.addAll(blockedBy) }.toJSON()

    /** The device's subscriptions include every channel holding this user. */
    @Synchronized
    fun bindDevice(deviceId: String, userOid: String) {
        deviceUsers[deviceId] = userOid
    }

    @Synchronized
    fun carbonCopies(): List<JSONObject> = carbonCopies.toList()

    @Synchronized
    fun isVisible(eventOid: String, ident: String): Boolean = Pair(eventOid, ident) in visible

    private fun channelOf(userOids: List<String>): Channel =
        channels.firstOrNull { it.users.toSet() == userOids.toSet() }
            ?: Channel("ch${channels.size + 1}", userOids.distinct()).also { channels.add(it) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimEnd('/')
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "")
            decode(key) to decode(value)
        }
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val segments = path.split('/').drop(1)
        try {
            synchronized(this) {
                when {
                    method == "GET" && segments.size == 3 && path.startsWith("/v2/events/") -> eventDetails(exchange, decode(segments[2]))
                    method == "GET" && segments.size == 2 && segments[0] == "databases" -> database(exchange, decode(segments[1]))
                    method == "PUT" && path == "/v3/messaging/channels" -> requestChannel(exchange, JSONObject(body))
                    method == "GET" && path == "/v3/messaging/subscriptions" -> subscriptions(exchange, query["device_id"])
                    method == "PUT" && path == "/v3/messaging/block" -> block(exchange, JSONObject(body))
                    method == "POST" && path == "/v3/messaging/carbon_copy" -> carbonCopy(exchange, JSONObject(body))
                    method == "GET" && path == "/v1/notifications" -> notifications(exchange, query)
                    method == "POST" && segments.size == 4 && path.startsWith("/v1/attendees/visible/") ->
                        makeVisible(exchange, decode(segments[3]), JSONObject(body.ifEmpty { "{}" }))
                    else -> send(exchange, 404)
                }
            }
        } catch (e: JSONException) {
            send(exchange, 400, JSONObject().put("error", e.message).toString())
        }
    }

    private fun eventDetails(exchange: HttpExchange, oid: String) {
        val event = events[oid] ?: return send(exchange, 404)
        val served = JSONObject(event.toString())
        if (oid in databases) served.put("database_url", "$url/databases/$oid")
        send(exchange, 200, JSONObject().put("event", served).toString())
    }

    private fun database(exchange: HttpExchange, oid: String) {
        val file = databases[oid]?.takeIf { it.isFile } ?: return send(exchange, 404)
        send(exchange, 200, file.readBytes(), "application/octet-stream")
    }

    private fun requestChannel(exchange: HttpExchange, request: JSONObject) {
        val oids = request.optJSONArray("user_oids")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        if (oids.isNullOrEmpty() || oids.any { it.isEmpty() }) return send(exchange, 400)
        val channel = channelOf(oids)
        request.optString("device_id").takeIf { it.isNotEmpty() }?.let { channel.devices.add(it) }
        send(exchange, 200, channel.toJSON().toString())
    }

    private fun subscriptions(exchange: HttpExchange, deviceId: String?) {
        if (deviceId.isNullOrEmpty()) return send(exchange, 400)
        val user = deviceUsers[deviceId]
        val held = channels.filter { deviceId in it.devices || user in it.users }
        send(exchange, 200, JSONObject().put("channels", JSONArray(held.map { it.toJSON() })).toString())
    }

    private fun block(exchange: HttpExchange, request: JSONObject) {
        val channel = channels.firstOrNull { it.oid == request.getString("channel_oid") } ?: return send(exchange, 404)
        val userOid = request.getString("user_oid")
        if (userOid !in channel.users) return send(exchange, 400)
        val blockers = channel.users - userOid
        if (request.getBoolean("block")) channel.blockedBy.addAll(blockers) else channel.blockedBy.removeAll(blockers.toSet())
        send(exchange, 200, channel.toJSON().toString())
    }

    private fun carbonCopy(exchange: HttpExchange, request: JSONObject) {
        if (listOf("text", "sender_oid", "receiver_oid").any { request.optString(it).isEmpty() }) return send(exchange, 400)
        carbonCopies.add(request)
        send(exchange, 200, request.toString())
    }

    private fun notifications(exchange: HttpExchange, query: Map<String, String>) {
        val eventOid = query["event_oid"]?.takeIf { it.isNotEmpty() } ?: return send(exchange, 400)
        val since = query["since"]?.let { parseDate(it) ?: return send(exchange, 400) } ?: Long.MIN_VALUE
        val found = notifications[eventOid].orEmpty()
            .map { it to (parseDate(it.optString("created_at")) ?: Long.MIN_VALUE) }
            .filter { it.second >= since }
            .sortedBy { it.second }
            .map { it.first }
        send(exchange, 200, JSONArray(found).toString())
    }

    private fun makeVisible(exchange: HttpExchange, eventOid: String, request: JSONObject) {
        if (eventOid !in events) return send(exchange, 404)
        val ident = request.optString("ident").takeIf { it.isNotEmpty() } ?: return send(exchange, 400)
        visible.add(Pair(eventOid, ident))
        send(exchange, 200, JSONObject().put("event_oid", eventOid).put("ident", ident).put("visible", true).toString())
    }

    private fun send(exchange: HttpExchange, status: Int, body: String = "") =
        send(exchange, status, body.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun parseDate(s: String): Long? = SyncDateHelper.parseDateTimeString(s)?.time
}
