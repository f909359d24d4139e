/*
 * Runs SyncService under Robolectric against the SyncServer stub and checks its foreground
 * notification, when it stops itself, and how replies are notified and spoken. setUp resets the
 * shared SyncStore snapshot and AppVisibility, starts a stub holding two sessions, and points
 * SyncService.serverUrl and the cookie jar at it. Each test saves an Account with the stub's key,
 * calls start(), and then calls connected() before the stub sends replies. until() pumps the main
 * looper while the client's socket threads deliver frames. tearDown destroys the service before
 * closing the stub, because the stub's close waits for each socket's close handshake.
 */
package ai.braritix.app.sync

import ai.braritix.app.R
import ai.braritix.app.SettingsActivity
import ai.braritix.app.stubs.SyncServer
import ai.braritix.app.tts.SpeechText
import ai.braritix.app.tts.TtsSettings
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub seals with these 32 bytes and the tests save an Account with them, so the client
     * can open what the stub sends.
     */
    private val key = ByteArray(32) { (it * 3).toByte() }
    private val accounts = AccountStore(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var server: SyncServer
    private var service: ServiceController<SyncService>? = null

    @Before
    fun setUp() {
        // Resets the shared snapshot so each test starts offline, not needing login and with no
        // sessions, whatever the last test left.
        SyncStore.publish(SyncSnapshot(connected = false, needsLogin = false, sessions = emptyList()))
        AppVisibility.visible = false
        // The stub answers 401 to any request whose Cookie header differs from this string, so it
        // must match the cookie set below.
        server = SyncServer(key, "sid=abc")
        // s1 is a team session, which is why its reply title below carries the "[团队]" prefix.
        server.putSession("s1", "修复登录", team = true)
        server.putSession("s2", "写周报")
        SyncService.serverUrl = server.url
        CookieManager.getInstance().setCookie(server.url, "sid=abc")
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.close()
    }

    /** Starts the service as SettingsActivity and MainActivity do, through SyncService.start. */
    private fun start(): SyncService {
        SyncService.start(app)
        // Robolectric does not run started services itself: nextStartedService takes the intent
        // that SyncService.start sent, so the controller builds the service from exactly that
        // intent.
        val controller = Robolectric.buildService(SyncService::class.java, shadowOf(app).nextStartedService)
        service = controller
        // This is start id 1; the stop action later arrives as start id 2.
        return controller.create().startCommand(0, 1).get()
    }

    /** Runs the main looper, a second at a time, until [test] holds. */
    private fun until(what: String, test: () -> Boolean) {
        // At most 300 rounds, which is 300 seconds of main-looper time and about 6 seconds of real
        // sleep, before failing.
        repeat(300) {
            // idleFor advances the paused main looper's clock so delayed posts run; the sleep
            // gives the WebSocket threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (test()) return
            Thread.sleep(20)
        }
        throw AssertionError("never: $what")
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Connected, with both sessions' titles read: replies then carry their session's title. */
    private fun connected() {
        // Fails after 10 seconds without a notify_subscribe.
        assertTrue(server.awaitSubscribed())
        server.sessionState("s1", "running")
        server.sessionState("s2", "running")
        until("titles") { SyncStore.snapshot.sessions.map { it.title }.toSet() == setOf("修复登录", "写周报") }
    }

    @Test
    fun foregroundNotificationFollowsStateAndItsActionsWork() {
        accounts.save(Account("u", key))
        // Needs login outranks being offline.
        SyncStore.publish(SyncSnapshot(connected = false, needsLogin = true, sessions = emptyList()))
        val running = start()
        val shadow = shadowOf(running)
        assertEquals(app.getString(R.string.sync_needs_login), shadow.lastForegroundNotification.title())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, running.foregroundServiceType)

        connected()
        // Later states are posted through NotificationManager under id 1, the foreground
        // notification's id.
        until("syncing") { notifications.getNotification(1)?.title() == app.getString(R.string.sync_active) }
        val ongoing = notifications.getNotification(1)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // The first action must open SettingsActivity and the second is stop.
        val (settings, stop) = ongoing.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // Pending intents are not fired here, so the stop intent goes to onStartCommand directly;
        // it must turn sync off and stop the service.
        running.onStartCommand(stop, 0, 2)
        assertFalse(accounts.enabled)
        assertTrue(shadow.isStoppedBySelf)
    }

    @Test
    fun stopsItselfWithoutAccountOrWithSyncOff() {
        assertTrue(shadowOf(start()).isStoppedBySelf)
        // start() overwrites the service field, so the first controller is destroyed here, or
        // tearDown would leave it alive.
        service!!.destroy()
        accounts.save(Account("u", key))
        accounts.enabled = false
        assertTrue(shadowOf(start()).isStoppedBySelf)
    }

    @Test
    fun finalReplyIsNotifiedAndSpoken() {
        accounts.save(Account("u", key))
        TtsSettings(app).enabled = true
        start()
        connected()
        server.notify("s1", "登录修好了\n细节见会话", final = true)
        // Reply notifications use the session id's hashCode as their id, one per session.
        until("reply notification") { notifications.getNotification("s1".hashCode()) != null }

        val reply = notifications.getNotification("s1".hashCode())
        assertEquals("[团队] 修复登录", reply.title())
        assertEquals("登录修好了", reply.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.VISIBILITY_PRIVATE, reply.visibility)
        // The notification is private and its public version has a fixed title, so the lock screen
        // hides the session title and the text.
        assertEquals(app.getString(R.string.sync_reply_public), reply.publicVersion.title())
        val open = shadowOf(reply.contentIntent).savedIntent
        assertEquals("s1", open.getStringExtra("ai.braritix.app.SESSION_ID"))

        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric's engine never initialises by itself; firing onInit with SUCCESS lets the
        // held utterance speak.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val settings = TtsSettings(app)
        assertEquals(
            SpeechText.prepare("修复登录", "登录修好了\n细节见会话", settings.readTitle, settings.maxChars, false),
            shadowOf(engine).lastSpokenText,
        )
    }

    @Test
    fun gatedRepliesStayQuiet() {
        accounts.save(Account("u", key))
        TtsSettings(app).enabled = true
        val replies = mutableListOf<ReplyMessage>()
        // The listener runs off the test thread, hence the lock around every access.
        val listener: (ReplyMessage) -> Unit = { synchronized(replies) { replies.add(it) } }
        SyncStore.addMessageListener(listener)
        start()
        connected()
        // Not final: under final-only speech, neither spoken nor notified.
        server.notify("s1", "还在写", final = false)
        // Nothing is posted for this reply, so the listener count is the only thing to wait on.
        until("first reply") { synchronized(replies) { replies.size } == 1 }
        // In front, without speaking in the foreground: neither either.
        AppVisibility.visible = true
        server.notify("s1", "好了", final = true)
        until("second reply") { synchronized(replies) { replies.size } == 2 }
        // With speech off, a final reply in the background is only notified.
        AppVisibility.visible = false
        TtsSettings(app).enabled = false
        server.notify("s2", "写好了", final = true)
        until("third reply") { notifications.getNotification("s2".hashCode()) != null }
        SyncStore.removeMessageListener(listener)

        assertNull(notifications.getNotification("s1".hashCode()))
        // No engine was created in this test, so nothing was spoken.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }
}
