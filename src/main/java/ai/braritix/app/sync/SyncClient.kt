package ai.braritix.app.sync

import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Background live-session tracker: one long-lived WebSocket, driven on a
 * single worker thread; the [SyncStore] snapshot is the only thing handed
 * across threads. Everything is decrypted on-device with the account key.
 * Two channels feed it:
 *  - `/api/ws` `session_state` frames → the running/idle board;
 *  - `agent_message` notifications → each session's newest message.
 * Session titles come from the metadata envelopes fetched over HTTP.
 */
internal class SyncClient(
    private val baseUrl: String,
    private val account: Account,
    // Current Cookie header, or null when there is no login yet. Read
    // fresh on every (re)connect and session fetch.
    private val cookieHeader: () -> String?,
) {
    private val origin = baseUrl.trimEnd('/')
    /**
     * A daemon thread, so the sync worker never keeps the process alive.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "braritix-sync").apply { isDaemon = true }
    }
    private val http = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * An https origin becomes wss, and http becomes ws.
     */
    private val wsUrl = origin.replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://") + "/api/ws"

    // Worker-owned state below ([guarded] on the single worker thread).
    private var socket: WebSocket? = null
    private var stopped = false
    private var needsLogin = false
    private var failures = 0
    private var retryAt = 0L
    private var lastFrameAt = 0L
    // The staleness watchdog arms only once a `heartbeat` frame has actually
    // been seen, so a server that never sends them isn't bounced on a quiet
    // connection.
    private var sawHeartbeat = false
    // The account's session list (id, title, kind, agent), loaded over HTTP
    // once the socket opens and patched in place by `sessions_changed` frames.
    private val sessions = HashMap<String, SessionMeta>()
    private val states = HashMap<String, SessionState>()
    private val lasts = HashMap<String, Last>()
    // Coalesce session-list re-fetches during bursts.
    private var refreshPending = false

    private class Last(val text: String, val final: Boolean, val at: Long)
    private class SessionState(
        val deviceId: String,
        val status: String,
        val active: Boolean,
        // Server (epoch, seq) freshness key: drops stale/duplicate pushes.
        val epoch: String,
        val seq: Long,
        val changedAt: Long,
    )

    private class SessionMeta(
        val id: String,
        val title: String,
        val kind: String,
        val agentId: String,
        val team: Boolean,
    )

    fun start() {
        onWorker { open() }
        // One periodic tick does the watchdog and reconnect scheduling.
        worker.scheduleWithFixedDelay({ guarded { tick() } }, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS)
    }

    fun stop(finalSnapshot: SyncSnapshot) {
        worker.execute {
            stopped = true
            // 1000 is the normal-closure code.
            socket?.close(1000, null)
            socket = null
            // The caller's snapshot is the last one published. Later steps are skipped because
            // [stopped] is set.
            SyncStore.publish(finalSnapshot)
            worker.shutdown()
        }
    }

    private fun onWorker(block: () -> Unit) {
        try {
            // After shutdown, execute throws and the step is silently dropped.
            worker.execute { guarded(block) }
        } catch (_: RejectedExecutionException) {
            // stopped
        }
    }

    // Every step runs through this: nothing runs after stop, and a throw is
    // logged and dropped.
    private fun guarded(block: () -> Unit) {
        // Queued steps and ticks that run after stop become no-ops.
        if (stopped) return
        try {
            block()
        } catch (e: Exception) {
            Log.w("SyncClient", "sync step failed", e)
        }
    }

    private fun open() {
        val cookie = cookieHeader()
        // Having no cookie counts as a failure, so the tick retries on the backoff schedule rather
        // than every 5s.
        if (cookie.isNullOrEmpty()) {
            needsLogin = true
            fail()
            publish()
            return
        }
        val request = Request.Builder()
            .url(wsUrl)
            .header("Origin", origin)
            .header("Cookie", cookie)
            .build()
        // Reset the clock so the watchdog measures from this attempt, not from the previous
        // socket.
        lastFrameAt = System.currentTimeMillis()
        sawHeartbeat = false
        // Listener callbacks capture this socket and ignore themselves once [socket] points
        // elsewhere. Events from a replaced or closed socket therefore never touch state.
        lateinit var ws: WebSocket
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                onWorker { if (socket === ws) opened() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                onWorker { if (socket === ws) received(text) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                onWorker { if (socket === ws) dropped(authFailed = false) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The status code is read on the OkHttp thread, before the response is handed off.
                // Only 401 and 403 count as a login problem; any other failure just backs off.
                val authFailed = response?.code == 401 || response?.code == 403
                onWorker { if (socket === ws) dropped(authFailed) }
            }
        })
        // The callbacks are posted to the worker, which is busy running this method. So they
        // always see [socket] already set to ws.
        socket = ws
    }

    private fun opened() {
        lastFrameAt = System.currentTimeMillis()
        needsLogin = false
        // Subscribe to notifications, then prime the title list over HTTP.
        socket?.send(
            JSONObject()
                .put("type", "notify_subscribe")
                .put("id", UUID.randomUUID().toString())
                .toString(),
        )
        publish()
        fetchSessions()
    }

    private fun received(text: String) {
        lastFrameAt = System.currentTimeMillis()
        // Any frame, even unparseable text, proves the link is alive and clears the backoff.
        failures = 0
        val frame = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        when (frame.optString("type")) {
            "session_state" -> applyStateFrame(frame)
            "session_states_reset" -> {
                // Drop the named device's states, or all of them when no
                // device is given.
                val device = frame.optString("device_id")
                if (device.isEmpty()) {
                    states.clear()
                } else {
                    // Removing through the entries view removes from the map itself.
                    states.entries.removeAll { it.value.deviceId == device }
                }
                publish()
            }
            "heartbeat" -> sawHeartbeat = true
            "notification" -> applyNotification(frame)
            "sessions_changed" -> {
                // Patch the session list in place per operation (delete / update).
                val id = frame.optString("session_id")
                val item = frame.optJSONObject("session")
                if (frame.optBoolean("deleted") && id.isNotEmpty()) {
                    sessions.remove(id)
                    // Drop the live entry too, so a deleted session disappears
                    // from the board immediately.
                    states.remove(id)
                    // Remove the last message too, so a reused id starts clean.
                    lasts.remove(id)
                    publish()
                } else if (item != null) {
                    parseSession(item)?.let {
                        sessions[it.id] = it
                        publish()
                    }
                } else {
                    // No row attached; fall back to one list fetch.
                    scheduleRefresh()
                }
            }
        }
    }

    private fun dropped(authFailed: Boolean) {
        socket = null
        if (authFailed) needsLogin = true
        fail()
        publish()
    }

    // Reconnect policy: capped exponential backoff from 2s, 4s, 8s, ...
    // up to MAX_BACKOFF_MS. The failure count is reset whenever a frame
    // arrives.
    private fun fail() {
        failures++
        val shift = minOf(failures - 1, 5)
        // The shift is capped at 5 so the shl stays small. failures=1 gives 2s, 3 gives 8s, 5
        // gives 32s. 6 would give 64s, so 60s applies from there on.
        retryAt = System.currentTimeMillis() + minOf(MAX_BACKOFF_MS, (2_000L shl shift))
    }

    // One 5s tick: reconnects once `fail()`'s `retryAt` has passed, and the
    // staleness watchdog forces a reconnect when frames stop arriving.
    private fun tick() {
        val now = System.currentTimeMillis()
        if (socket == null) {
            // [retryAt] starts at 0, so a missing socket is opened on the first tick that finds
            // it.
            if (now >= retryAt) open()
            return
        }
        // Staleness watchdog. Only armed once a heartbeat has been seen.
        if (sawHeartbeat && now - lastFrameAt > STALE_AFTER_MS) {
            Log.i("SyncClient", "heartbeat lost, reconnecting")
            socket?.close(1000, null)
            socket = null
            // A watchdog bounce is not a failure. It reopens at once instead of waiting on
            // [retryAt].
            failures = 0
            open()
        }
    }

    private fun scheduleRefresh() {
        if (refreshPending) return
        refreshPending = true
        // A 500ms window; any further requests inside it are absorbed.
        worker.schedule({
            guarded {
                // Cleared before the fetch, so changes arriving while it runs schedule another
                // one.
                refreshPending = false
                fetchSessions()
            }
        }, 500, TimeUnit.MILLISECONDS)
    }

    // The account's sessions over HTTP from /api/sessions. The response
    // arrives off the worker and is applied back on it.
    private fun fetchSessions() {
        // Without a cookie the list is left as it is.
        val cookie = cookieHeader() ?: return
        val request = Request.Builder()
            .url("$origin/api/sessions")
            .header("Origin", origin)
            .header("Cookie", cookie)
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("SyncClient", "list sessions failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // `use` closes the body; it is read here, off the worker.
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                // Only a 401 flags login here.
                if (response.code == 401) onWorker { needsLogin = true; publish() }
                if (body == null) return
                try {
                    val items = JSONObject(body).getJSONArray("items")
                    onWorker {
                        // Full resync: the list is the truth; reflect it exactly.
                        sessions.clear()
                        // A parse error here throws inside the worker step and is logged by
                        // [guarded].
                        for (i in 0 until items.length()) {
                            parseSession(items.getJSONObject(i))?.let { sessions[it.id] = it }
                        }
                        publish()
                    }
                } catch (e: Exception) {
                    Log.w("SyncClient", "bad sessions response", e)
                }
            }
        })
    }

    // Decrypt one session item's metadata into a SessionMeta (id + envelope
    // → title/kind/agent). Null when there is no id or envelope, or the
    // envelope can't be opened — the caller skips it.
    private fun parseSession(item: JSONObject): SessionMeta? {
        val id = item.optString("id")
        val envelope = item.optJSONObject("metadata") ?: return null
        if (id.isEmpty()) return null
        return try {
            val meta = AccountCrypto.open(account.key, "session", id, envelope)
            SessionMeta(
                id = id,
                title = meta.optString("title"),
                kind = meta.optString("kind").ifEmpty { "agent" },
                agentId = meta.optString("agent_id"),
                team = meta.optString("agent_link_scope") == "team",
            )
        } catch (_: CryptoException) {
            null
        }
    }

    // The decrypted content must name the frame's session, and its device
    // (when present) must agree with the frame's. Frames without a
    // session_id never reach the board.
    private fun routeMatches(frame: JSONObject, content: JSONObject): Boolean {
        val sessionId = frame.optString("session_id")
        // Both ids must be present and equal. An empty frame session id fails even if the
        // content's is also empty.
        if (sessionId.isEmpty() || content.optString("session_id") != sessionId) return false
        val innerDevice = content.optString("device_id")
        // A content device id, when present, pins the frame's device.
        return innerDevice.isEmpty() || innerDevice == frame.optString("device_id")
    }

    private fun applyStateFrame(frame: JSONObject) {
        val id = frame.optString("id")
        val envelope = frame.optJSONObject("envelope") ?: return
        val content = try {
            AccountCrypto.open(account.key, "event", id, envelope)
        } catch (_: CryptoException) {
            return
        }
        if (content.optString("kind") != "session_state") return
        val sessionId = frame.optString("session_id")
        if (!routeMatches(frame, content)) return
        // Prefer the frame's epoch; fall back to the decrypted one.
        val transportEpoch = frame.optString("epoch")
        val epoch = transportEpoch.ifEmpty { content.optString("epoch") }
        // Take the higher of the transport and decrypted counters; the decrypted side falls back
        // to `seq`. For example, frame 7 and content 9 gives 9.
        val seq = maxOf(frame.optLong("state_seq"), content.optLong("state_seq", content.optLong("seq")))
        val current = states[sessionId]
        // An empty epoch on either side is treated as the same epoch. A differing epoch is always
        // accepted, whatever its seq.
        val sameEpoch = current != null &&
            (current.epoch.isEmpty() || epoch.isEmpty() || current.epoch == epoch)
        // Drops only when seq is positive and not newer. A seq of 0 always overwrites.
        if (current != null && sameEpoch && seq > 0 && current.seq >= seq) return
        val status = content.optString("status")
        // `waiting_user` counts as active, so sessions paused on the user stay on the board.
        val active = content.optBoolean("running") || status == "running" || status == "waiting_user"
        // A fresh turn supersedes the previous turn's final reply; the new
        // turn's own final message re-arms it.
        if (active && current?.active != true) {
            // Only on a transition into active (no state yet, or previously idle). An in-progress
            // final reply is removed; a non-final one stays.
            lasts[sessionId]?.let { if (it.final) lasts.remove(sessionId) }
        }
        val deviceId = frame.optString("device_id")
        // Status is never empty: it falls back to "running" or "idle" from [active].
        states[sessionId] = SessionState(deviceId, status.ifEmpty { if (active) "running" else "idle" }, active, epoch, seq, System.currentTimeMillis())
        // An active session missing from the list triggers a fetch for its title and kind.
        if (active && !sessions.containsKey(sessionId)) scheduleRefresh()
        publish()
    }

    // Records an agent message as the session's newest reply and hands it
    // to the store.
    private fun applyNotification(frame: JSONObject) {
        val id = frame.optString("id")
        val envelope = frame.optJSONObject("envelope") ?: return
        val content = try {
            AccountCrypto.open(account.key, "notify", id, envelope)
        } catch (_: CryptoException) {
            return
        }
        val sessionId = frame.optString("session_id")
        if (!routeMatches(frame, content)) return
        when (content.optString("kind")) {
            "agent_message" -> {
                val text = content.optString("text")
                // Blank replies neither replace the stored message nor reach the store.
                if (text.isBlank()) return
                val final = content.optBoolean("final")
                val at = System.currentTimeMillis()
                lasts[sessionId] = Last(text, final, at)
                val item = sessions[sessionId]
                if (item == null) scheduleRefresh()
                publish()
                SyncStore.publishMessage(
                    ReplyMessage(
                        sessionId = sessionId,
                        deviceId = frame.optString("device_id"),
                        title = displayTitle(sessionId),
                        agentLinked = item?.team == true,
                        text = text,
                        final = final,
                        truncated = content.optBoolean("truncated"),
                        receivedAt = at,
                    ),
                )
            }
        }
    }

    private fun displayTitle(sessionId: String): String =
        sessions[sessionId]?.title?.takeIf { it.isNotBlank() }
            ?: ("会话 " + sessionId.take(8))

    // Publish the active sessions, newest first; terminals are left out.
    private fun publish() {
        val all = states.entries
            .filter { (id, state) -> state.active && sessions[id]?.kind != "terminal" }
            .map { (id, state) ->
                val last = lasts[id]
                LiveSession(
                    sessionId = id,
                    title = displayTitle(id),
                    agentId = sessions[id]?.agentId ?: "",
                    agentLinked = sessions[id]?.team == true,
                    status = state.status,
                    lastText = last?.text.orEmpty(),
                    updatedAt = maxOf(state.changedAt, last?.at ?: 0L),
                )
            }
            .sortedByDescending { it.updatedAt }
        // After a reconnect this stays false until the first frame resets [failures], even though
        // the socket is open.
        SyncStore.publish(SyncSnapshot(connected = socket != null && failures == 0, needsLogin = needsLogin, sessions = all))
    }

    private companion object {
        const val TICK_SECONDS = 5L
        const val STALE_AFTER_MS = 90_000L
        // Reconnect backoff ceiling. The backoff doubles from 2s and is
        // capped here.
        const val MAX_BACKOFF_MS = 60_000L
    }
}
