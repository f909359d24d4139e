/*
 * Runs SyncClient against the test SyncServer and polls SyncStore.snapshot, the board. setUp
 * resets the board to offline and adds two chat sessions, one shared with the team, plus a
 * terminal session. tearDown stops the client with the offline snapshot and closes the server. The
 * tests cover live state and replies, which state frames reach the board, clearing through
 * deletion, reset and new turns, and the login state across reconnects.
 */
package ai.braritix.app.sync

import ai.braritix.app.stubs.SyncServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncClientTest {

    private val key = ByteArray(32) { (it * 7).toByte() }
    private val offline = SyncSnapshot(connected = false, needsLogin = false, sessions = emptyList())
    private lateinit var server: SyncServer
    private var client: SyncClient? = null

    @Before
    fun setUp() {
        SyncStore.publish(offline)
        // The server accepts this cookie, and connect sends it by default; any other value is
        // refused.
        server = SyncServer(key, "sid=abc")
        server.putSession("s1", "修复登录")
        server.putSession("s2", "写周报", team = true)
        server.putSession("t1", "shell", kind = "terminal")
    }

    @After
    fun tearDown() {
        client?.stop(offline)
        server.close()
    }

    private fun connect(cookie: String? = "sid=abc") {
        // The lambda supplies the cookie each time the client connects, so changing the captured
        // variable changes what the next retry sends.
        client = SyncClient(server.url, Account("u", key)) { cookie }.also { it.start() }
    }

    /** Waits for the board to match; returns it. */
    private fun board(what: String, test: (SyncSnapshot) -> Boolean): SyncSnapshot {
        // Polls every 20 ms for up to 15 seconds; the failure message includes the last snapshot.
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            SyncStore.snapshot.let { if (test(it)) return it }
            Thread.sleep(20)
        }
        throw AssertionError("board never showed $what: ${SyncStore.snapshot}")
    }

    private fun ids() = SyncStore.snapshot.sessions.map { it.sessionId }.toSet()

    /** Frames are handled in order: once this marker shows, everything sent before it was handled. */
    private var markers = 0
    /**
     * Checks that a session is absent mean something only after this, because without it a missing
     * session might just not be handled yet.
     */
    private fun handled() {
        val id = "marker-${++markers}"
        server.sessionState(id, "running")
        board(id) { s -> s.sessions.any { it.sessionId == id } }
    }

    @Test
    fun followsLiveSessionsAndHandsOnReplies() {
        val replies = LinkedBlockingQueue<ReplyMessage>()
        val listener: (ReplyMessage) -> Unit = { replies.add(it) }
        SyncStore.addMessageListener(listener)
        try {
            connect()
            assertTrue(server.awaitSubscribed())
            server.sessionState("s2", "waiting_user")
            server.sessionState("s1", "running")
            board("titles") { s -> s.connected && s.sessions.map { it.title }.toSet() == setOf("修复登录", "写周报") }
            Thread.sleep(20)
            server.notify("s2", "周报写好了", final = true)

            val reply = replies.poll(10, TimeUnit.SECONDS)!!
            assertEquals(listOf("写周报", "周报写好了", "s2"), listOf(reply.title, reply.text, reply.sessionId))
            assertTrue(reply.final && reply.agentLinked)
            val board = board("reply") { s -> s.sessions.firstOrNull()?.lastText == "周报写好了" }
            // s2, with the newest reply, sorts first.
            assertEquals(listOf("s2", "s1"), board.sessions.map { it.sessionId })
            // One running session (s1) and one waiting_user session (s2).
            assertEquals(1 to 1, board.running to board.waiting)
        } finally {
            SyncStore.removeMessageListener(listener)
        }
    }

    @Test
    fun stateFramesKeepOnlyFreshRoutedNonTerminalSessions() {
        connect()
        assertTrue(server.awaitSubscribed())
        board("connected") { it.connected }
        // Within epoch e1, the seq 4 frame is older than 5 and is dropped, and the repeated seq 5
        // is dropped too, so s1 stays running.
        server.sessionState("s1", "running", epoch = "e1", seq = 5)
        server.sessionState("s1", "waiting_user", epoch = "e1", seq = 4)
        server.sessionState("s1", "waiting_user", epoch = "e1", seq = 5)
        // Content that names another session than its frame, and a terminal, stay off the board.
        server.sessionState("s2", "running", contentSessionId = "s1")
        handled()
        assertEquals("running", SyncStore.snapshot.sessions.first { it.sessionId == "s1" }.status)
        assertFalse("s2" in ids())

        // A new epoch replaces the state even though its seq (1) is lower than 5.
        server.sessionState("s1", "waiting_user", epoch = "e2", seq = 1)
        // t1 was added with kind terminal, so it never reaches the board.
        server.sessionState("t1", "running")
        handled()
        assertEquals("waiting_user", SyncStore.snapshot.sessions.first { it.sessionId == "s1" }.status)
        assertFalse("t1" in ids())
    }

    @Test
    fun deletedResetAndNewTurnsClearTheBoard() {
        connect()
        assertTrue(server.awaitSubscribed())
        server.sessionState("s1", "running", seq = 1)
        // s2 belongs to the device "laptop", so statesReset for that device takes it off the
        // board.
        server.sessionState("s2", "running", seq = 1, deviceId = "laptop")
        server.notify("s1", "完成", final = true)
        handled()
        assertEquals("完成", SyncStore.snapshot.sessions.first { it.sessionId == "s1" }.lastText)

        // A new turn drops the previous turn's final reply.
        server.sessionState("s1", "idle", seq = 2)
        server.sessionState("s1", "running", seq = 3)
        server.statesReset("laptop")
        handled()
        assertEquals("", SyncStore.snapshot.sessions.first { it.sessionId == "s1" }.lastText)
        assertFalse("s2" in ids())

        server.removeSession("s1")
        server.sessionsChanged("s1")
        handled()
        assertFalse("s1" in ids())
    }

    @Test
    fun loginProblemsNeedLoginUntilAReconnectGetsIn() {
        connect("sid=old")
        // The server refuses sid=old, so the board shows needsLogin and not connected.
        board("needs login after 401") { it.needsLogin && !it.connected }
        // Stopping with the offline snapshot puts the board back to offline, which clears
        // needsLogin.
        client!!.stop(offline)
        board("offline") { !it.needsLogin }

        // No cookie yet: needs login, and the retry on the backoff schedule gets in once there is one.
        var cookie: String? = null
        client = SyncClient(server.url, Account("u", key)) { cookie }.also { it.start() }
        board("needs login without cookie") { it.needsLogin && !it.connected }
        cookie = "sid=abc"
        // Returns once a retry on the backoff schedule gets in with the new cookie.
        assertTrue(server.awaitSubscribed())
        // Connected shows from the first frame after a reconnect.
        server.sessionState("s1", "running")
        board("connected on retry") { it.connected && !it.needsLogin }
    }
}
