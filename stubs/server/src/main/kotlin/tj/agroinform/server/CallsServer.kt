// Replacement for the calls server: REST under /v1/ (host api-<appId>.calls.example) and the WebSocket
// ws://ws-<appId>.calls.example/?sendbird_app_id=..&sbcall_session_token=..&sbcall_client_id=.. on BackendServer's port.
// Acks echo request_id, pushes carry a new UUID message_id; call pushes also go to the user's push tokens (fcm).
package tj.agroinform.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler

class CallsServer(private val backend: Backend) {
    private class Conn(val session: Session, val userId: String, val clientId: String)

    private class Call(val id: String, val caller: String, val callee: String, val video: Boolean, val callerClient: String,
                       val items: MutableMap<String, String>) {
        val dialedAt = System.currentTimeMillis()
        val shortToken = UUID.randomUUID().toString()
        val media = mutableMapOf<String, JsonObject>()
        var calleeClient: String? = null
        var acceptedAt = 0L
        var endedAt = 0L
        var endResult = "none"
        var endedBy = ""
        var affectedAt = 0L
        fun role(user: String) = if (user == caller) "caller" else if (user == callee) "callee" else null
        fun other(user: String) = if (user == caller) callee else caller
    }

    private val sessions = HashMap<String, String>()
    private val users = HashMap<String, JsonObject>()
    private val conns = CopyOnWriteArrayList<Conn>()
    private val calls = LinkedHashMap<String, Call>()
    private val pushTokens = HashMap<String, MutableSet<String>>()

    /** FCM stand-in: the data messages sent to push tokens, as (push token, data). */
    val fcm = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    fun online(userId: String) = conns.any { it.userId == userId }

    private val ends = mapOf("cancel" to "canceled", "decline" to "declined", "end" to "completed", "no_answer" to "no_answer",
        "timeout" to "timed_out", "connection_lost" to "connection_lost", "unknown_end" to "unknown")

    private fun err(code: Int, message: String, requestId: String? = null) =
        obj("error" to true, "code" to code, "message" to message, "request_id" to requestId)

    private fun params(query: String?) = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun user(id: String, role: String) =
        (users[id] ?: obj("user_id" to id, "nickname" to "", "profile_url" to "", "metadata" to JsonObject(), "is_active" to true))
            .deepCopy().apply { addProperty("role", role) }

    fun webSocket(server: Server): Handler = WebSocketUpgradeHandler.from(server) { container ->
        container.idleTimeout = Duration.ofHours(1)
        container.addMapping("/") { request, response, callback ->
            val q = params(request.httpURI.query)
            val token = q["sbcall_session_token"] ?: ""
            val user = synchronized(this) { sessions[token] }
            if (user == null) {
                Response.writeError(request, response, callback, 401)
                null
            } else Endpoint(user, q["sbcall_client_id"] ?: "", token)
        }
    }

    inner class Endpoint(private val userId: String, private val clientId: String, private val token: String) : Session.Listener.AutoDemanding {
        private var conn: Conn? = null

        override fun onWebSocketOpen(session: Session) {
            conn = Conn(session, userId, clientId).also { conns += it }
        }

        override fun onWebSocketText(message: String) {
            val c = conn ?: return
            synchronized(this@CallsServer) {
                val env = runCatching { JsonParser.parseString(message).asJsonObject }.getOrNull() ?: return
                command(c.userId, c.clientId, env)?.let { send(c, it) }
            }
        }

        // The client closes with 1000 only when it signs out (deauthenticate); a dropped socket reconnects.
        override fun onWebSocketClose(statusCode: Int, reason: String?) {
            conn?.let { conns -= it }
            if (statusCode == 1000) synchronized(this@CallsServer) { sessions.remove(token) }
        }
    }

    val rest: Handler = object : Handler.Abstract() {
        override fun handle(request: Request, response: Response, callback: Callback): Boolean {
            val path = request.httpURI.path
            if (!path.startsWith("/v1/") && request.headers[HttpHeader.HOST]?.startsWith("api-") != true) return false
            val h = request.headers
            val reply = rest(request.method, path, request.httpURI.query, Content.Source.asString(request),
                h["SBCall-Session-Token"], h["SBCall-Client-Id"] ?: "", h["sbcall-short-time-token"])
            response.headers.put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8")
            response.write(true, ByteBuffer.wrap(reply.toString().toByteArray()), callback)
            return true
        }
    }

    @Synchronized
    private fun rest(method: String, path: String, query: String?, body: String, token: String?, clientId: String, shortToken: String?): JsonObject {
        val b = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
        val q = params(query)
        if (method == "POST" && path == "/v1/authenticate") return authenticate(b)
        val user = sessions[token] ?: calls.values.find { shortToken != null && it.shortToken == shortToken && b.str("type") == "dial_rcv" }?.callee
            ?: return err(400102, "Invalid session token.", b.str("request_id"))
        val call = Regex("/v1/direct_calls/([^/]+)/(custom_items|summary)").matchEntire(path)?.let { calls[it.groupValues[1]] }
        return when ("$method $path") {
            "POST /v1/direct_calls/command" -> command(user, clientId, b) ?: JsonObject()
            "POST /v1/push_tokens" -> JsonObject().also {
                pushTokens.getOrPut(user) { mutableSetOf() }.apply { if (b.get("unique")?.asBoolean == true) clear() }.add(b.str("push_token") ?: "")
            }
            "DELETE /v1/push_tokens" -> JsonObject().also { pushTokens[user]?.remove(b.str("push_token")) }
            "DELETE /v1/push_tokens/all" -> JsonObject().also { pushTokens.remove(user) }
            "GET /v1/direct_calls/logs" -> logs(q["user_id"] ?: user, q)
            "GET /v1/direct_calls/missed_signal" -> missedSignals(user, q["call_ids"].orEmpty().split(','))
            "POST /v1/direct_calls/stats" -> JsonObject()
            else -> when {
                call == null -> err(if (path.startsWith("/v1/direct_calls/")) 400200 else 400404, "Not found.")
                call.role(user) == null -> err(400201, "Not a participant of the call.")
                path.endsWith("/summary") && method == "POST" -> JsonObject()
                path.endsWith("/custom_items") && method == "PUT" -> customItems(call, user, b.getAsJsonObject("custom_items") ?: JsonObject(), null)
                path.endsWith("/custom_items") && method == "DELETE" -> customItems(call, user, null, b.get("keys")?.asJsonArray)
                else -> err(400404, "Not found.")
            }
        }
    }

    private fun authenticate(b: JsonObject): JsonObject {
        val id = b.str("user_id") ?: ""
        val u = backend.userByAccessToken(b.str("access_token"))
        if (u == null || u.id.toString() != id) return err(400101, "Invalid access token.")
        val user = obj("user_id" to id, "nickname" to u.name, "profile_url" to "", "metadata" to JsonObject(), "is_active" to true)
        users[id] = user
        val token = UUID.randomUUID().toString()
        sessions[token] = id
        return obj("user" to user, "session_token" to token)
    }

    private fun send(c: Conn, env: JsonObject) = c.session.sendText(env.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP)

    private fun ack(env: JsonObject, type: String, payload: JsonObject) =
        obj("cmd" to env.str("cmd"), "type" to type, "request_id" to env.str("request_id"), "payload" to payload)

    private fun push(userId: String, to: List<Conn>, cmd: String, type: String, payload: JsonObject, extra: JsonObject? = null) {
        val env = obj("cmd" to cmd, "type" to type, "message_id" to UUID.randomUUID().toString(), "payload" to payload)
        extra?.entrySet()?.forEach { (k, v) -> env.add(k, v) }
        to.forEach { send(it, env) }
        // Call pushes for a user's push tokens are only appended to fcm here and never reach
        // Firebase Cloud Messaging, which would deliver each data message to the device holding
        // that token.
        if (cmd == "CALL") pushTokens[userId]?.forEach { fcm += it to mapOf("calls_push" to env.toString()) }
    }

    /** The other party's connections: once a call is answered, only the clients that placed and took it. */
    private fun peers(call: Call, user: String): List<Conn> {
        val other = call.other(user)
        val client = if (other == call.caller) call.callerClient else call.calleeClient
        return conns.filter { it.userId == other && (client == null || it.clientId == client) }
    }

    private fun command(user: String, clientId: String, env: JsonObject): JsonObject? {
        val cmd = env.str("cmd")
        val type = env.str("type") ?: ""
        val rid = env.str("request_id")
        val p = env.getAsJsonObject("payload") ?: JsonObject()
        val acked = type == "dial" || type == "accept" || type in ends
        if (cmd == "CALL" && type == "dial") {
            val calleeId = p.str("callee_id") ?: return err(400100, "callee_id is required.", rid)
            val items = p.getAsJsonObject("custom_items")?.entrySet()?.associate { it.key to it.value.asString } ?: emptyMap()
            val call = Call(UUID.randomUUID().toString(), user, calleeId, p.get("is_video_call")?.asBoolean == true, clientId, items.toMutableMap())
            calls[call.id] = call
            call.media[user] = media(p.getAsJsonObject("constraints"))
            val data = obj("call_id" to call.id, "is_video_call" to call.video, "caller" to user(user, "caller"), "callee" to user(calleeId, "callee"))
            push(calleeId, conns.filter { it.userId == calleeId }, "CALL", "dial",
                data.deepCopy().apply { add("custom_items", customItemsJson(call)); add("constraints", p.get("constraints")); addProperty("short_lived_token", call.shortToken) },
                obj("delivery_info" to obj("type" to "websocket")))
            return ack(env, "dial_ack", data)
        }
        val call = calls[p.str("call_id")]
        val role = call?.role(user)
        if (call == null || role == null) return if (acked) err(400200, "Call not found.", rid) else null
        val idOnly = obj("call_id" to call.id)
        when {
            cmd == "CALL" && type == "dial_rcv" -> push(call.caller, peers(call, user), "CALL", "dial_rcv", idOnly)
            cmd == "CALL" && type == "accept" -> {
                if (role != "callee") return err(400201, "Only the callee accepts.", rid)
                if (call.endResult != "none" || call.calleeClient != null) return err(400202, "The call was already answered or ended.", rid)
                call.calleeClient = clientId
                call.acceptedAt = System.currentTimeMillis()
                call.media[user] = media(p.getAsJsonObject("constraints"))
                push(call.caller, peers(call, user), "CALL", "accept", idOnly)
                push(user, conns.filter { it.userId == user && it.clientId != clientId }, "CALL", "other_device_accepted", idOnly)
                return ack(env, "accept_ack", idOnly)
            }
            cmd == "CALL" && type in ends -> {
                if (call.endResult == "none") {
                    call.endResult = ends.getValue(type)
                    call.endedBy = user
                    call.endedAt = System.currentTimeMillis()
                    push(call.other(user), peers(call, user), "CALL", type, obj("call_id" to call.id, "call_log" to log(call, call.other(user))))
                    val (caller, callee) = call.caller.toIntOrNull() to call.callee.toIntOrNull()
                    if (call.acceptedAt > 0 && caller != null && callee != null) {
                        backend.recordCall(caller, callee, if (call.video) 2 else 1, call.acceptedAt, call.endedAt)
                    }
                }
                return ack(env, type + "_ack", obj("call_id" to call.id, "call_log" to log(call, user)))
            }
            cmd == "SGNL" && type in setOf("offer", "answer", "candidate", "remove_candidate") -> push(call.other(user), peers(call, user), "SGNL", type, p)
            cmd == "COMM" && type in setOf("audio", "video", "recording") -> {
                val m = call.media.getOrPut(user) { media(null) }
                when (type) {
                    "recording" -> if (p.str("status") == "recording") m.add("recording", p) else m.remove("recording")
                    else -> m.add("is_${type}_enabled", p.get("is_enabled"))
                }
                push(call.other(user), peers(call, user), "COMM", type, p)
            }
        }
        return null
    }

    private fun media(constraints: JsonObject?) = obj("is_audio_enabled" to (constraints?.get("audio")?.asBoolean ?: true),
        "is_video_enabled" to (constraints?.get("video")?.asBoolean ?: true))

    private fun customItemsJson(call: Call) = JsonObject().apply { call.items.forEach { (k, v) -> addProperty(k, v) } }

    private fun customItems(call: Call, user: String, update: JsonObject?, delete: JsonArray?): JsonObject {
        val keys = if (update != null) {
            update.entrySet().onEach { (k, v) -> call.items[k] = v.asString }.map { it.key }
        } else {
            (delete?.map { it.asString } ?: call.items.keys.toList()).filter { call.items.remove(it) != null }
        }
        call.affectedAt = maxOf(System.currentTimeMillis(), call.affectedAt)
        val keysName = if (update != null) "updated_keys" else "deleted_keys"
        val data = obj("call_id" to call.id, "custom_items" to customItemsJson(call),
            keysName to JsonArray().apply { keys.forEach(::add) }, "affected_at" to call.affectedAt)
        push(call.other(user), conns.filter { it.userId == call.other(user) }, "COMM",
            if (update != null) "custom_items_update" else "custom_items_delete", data)
        return data
    }

    private fun log(c: Call, userId: String) = obj("call_id" to c.id, "started_at" to c.dialedAt, "ended_at" to c.endedAt,
        "duration" to if (c.acceptedAt > 0) c.endedAt - c.acceptedAt else 0L, "user_role" to c.role(userId), "ended_by" to c.endedBy,
        "participants" to JsonArray().apply { add(user(c.caller, "caller")); add(user(c.callee, "callee")) },
        "end_result" to c.endResult, "is_video_call" to c.video, "custom_items" to customItemsJson(c))

    private fun logs(userId: String, q: Map<String, String>): JsonObject {
        val results = q["end_results"]?.split(',')
        val all = calls.values.reversed().filter { c ->
            c.endResult != "none" && c.role(userId) != null && (q["my_role"] == null || c.role(userId) == q["my_role"]) &&
                (results == null || c.endResult in results)
        }
        val from = q["token"]?.let { t -> all.indexOfFirst { it.id == t } + 1 } ?: 0
        val page = all.drop(from).take(q["limit"]?.toIntOrNull() ?: 10)
        val hasNext = from + page.size < all.size
        return obj("call_logs" to JsonArray().apply { page.forEach { add(log(it, userId)) } },
            "next" to (if (hasNext) page.last().id else null), "has_next" to hasNext)
    }

    private fun missedSignals(user: String, ids: List<String>) = obj("call_signal" to JsonArray().apply {
        for (call in ids.mapNotNull { calls[it] }) {
            val role = call.role(user) ?: continue
            val other = call.media[call.other(user)] ?: media(null)
            add(obj("call_id" to call.id, "user_role" to role, "caller_client_id" to call.callerClient, "callee_client_id" to call.calleeClient,
                "accept" to (if (call.acceptedAt > 0) obj("call_id" to call.id) else null),
                "decline" to (if (call.endResult == "declined") obj("call_id" to call.id, "call_log" to log(call, user)) else null),
                "commands" to JsonArray(),
                "snapshot" to obj("is_audio_enabled" to other["is_audio_enabled"], "is_video_enabled" to other["is_video_enabled"],
                    "custom_item_snapshot" to obj("custom_items" to customItemsJson(call), "affected_at" to call.affectedAt),
                    "recording_snapshot" to other["recording"])))
        }
    })
}
