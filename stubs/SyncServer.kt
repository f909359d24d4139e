/*
 * STAND-IN for the sync server, which can't be had here. Serves only what SyncClient calls:
 * GET /api/sessions and the /api/ws WebSocket, on okhttp3's mockwebserver at 127.0.0.1. It keeps
 * its own sessions and seals every envelope with the account key itself (AES-256-GCM, associated
 * data "<purpose>:<id>", the mirror of AccountCrypto.open). Used by the tests and the Device run.
 */
package ai.braritix.app.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class SyncServer(private val key: ByteArray, private val cookie: String) : AutoCloseable {

    private val server = MockWebServer()
    /** Session id → its plain metadata (title, kind, agent_id, agent_link_scope). */
    private val sessions = LinkedHashMap<String, JSONObject>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val subscribed = Semaphore(0)
    private val closed = Semaphore(0)

    /** The origin to hand SyncClient (SyncService.serverUrl). */
    val url: String get() = server.url("/").toString().trimEnd('/')

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (JSONObject(text).optString("type") == "notify_subscribe") subscribed.release()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (sockets.remove(webSocket)) closed.release()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (sockets.remove(webSocket)) closed.release()
        }
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.getHeader("Cookie") != cookie) return MockResponse().setResponseCode(401)
                return when (request.path) {
                    "/api/sessions" -> MockResponse().setBody(JSONObject().put("items", items()).toString())
                    "/api/ws" -> MockResponse().withWebSocketUpgrade(listener)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** Waits for a client's notify_subscribe: frames sent before it may arrive before the list is read. */
    fun awaitSubscribed(): Boolean = subscribed.tryAcquire(10, TimeUnit.SECONDS)

    fun putSession(id: String, title: String, kind: String = "agent", team: Boolean = false) {
        val meta = JSONObject().put("title", title).put("kind", kind).put("agent_id", "agent-1")
            .put("agent_link_scope", if (team) "team" else "private")
        synchronized(sessions) { sessions[id] = meta }
    }

    fun sessionState(
        sessionId: String,
        status: String,
        epoch: String = "e1",
        seq: Long = 0,
        deviceId: String = "device-1",
        contentSessionId: String = sessionId,
    ) {
        val id = UUID.randomUUID().toString()
        val content = JSONObject().put("kind", "session_state").put("session_id", contentSessionId)
            .put("device_id", deviceId).put("status", status).put("running", status == "running")
        send(frame("session_state", id, sessionId, deviceId).put("epoch", epoch).put("state_seq", seq)
            .put("envelope", seal("event", id, content)))
    }

    fun notify(sessionId: String, text: String, final: Boolean) {
        val id = UUID.randomUUID().toString()
        val content = JSONObject().put("kind", "agent_message").put("session_id", sessionId)
            .put("device_id", "device-1").put("text", text).put("final", final)
        send(frame("notification", id, sessionId, "device-1").put("envelope", seal("notify", id, content)))
    }

    /** A session row when it is kept, `deleted` when it is gone. */
    fun sessionsChanged(sessionId: String) {
        val frame = JSONObject().put("type", "sessions_changed").put("session_id", sessionId)
        val row = synchronized(sessions) { sessions[sessionId] }
        if (row == null) frame.put("deleted", true) else frame.put("session", item(sessionId, row))
        send(frame)
    }

    fun removeSession(id: String) {
        synchronized(sessions) { sessions.remove(id) }
    }

    fun statesReset(deviceId: String) =
        send(JSONObject().put("type", "session_states_reset").put("device_id", deviceId))

    /** Seals [content] as SyncClient expects it, for [purpose] and [id]. */
    fun seal(purpose: String, id: String, content: JSONObject): JSONObject {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD("$purpose:$id".toByteArray(Charsets.UTF_8))
        val ct = cipher.doFinal(content.toString().toByteArray(Charsets.UTF_8))
        return JSONObject().put("nonce", Base64.getEncoder().encodeToString(nonce))
            .put("ct", Base64.getEncoder().encodeToString(ct))
    }

    /** Sends a frame to every connected client. */
    private fun send(frame: JSONObject) = sockets.forEach { it.send(frame.toString()) }

    /** Stop the client first: the close handshake needs both sides. */
    override fun close() {
        repeat(sockets.size) { closed.tryAcquire(5, TimeUnit.SECONDS) }
        server.shutdown()
    }

    private fun items() = JSONArray().apply {
        synchronized(sessions) { sessions.forEach { (id, meta) -> put(item(id, meta)) } }
    }

    private fun item(id: String, meta: JSONObject) =
        JSONObject().put("id", id).put("metadata", seal("session", id, meta))

    private fun frame(type: String, id: String, sessionId: String, deviceId: String) =
        JSONObject().put("type", type).put("id", id).put("session_id", sessionId).put("device_id", deviceId)
}
