/*
 * Robolectric tests of SettingsActivity that find views by their text, not by ID. views() walks
 * the window's view tree, named picks the first TextView of a type whose text matches a string
 * resource, and radio matches a RadioButton by its label. The first test publishes SyncSnapshot
 * values and changes AccountStore, then checks the status line and the sync switch. The second
 * sets every speech option by tapping, then reopens the screen to see them restored. The third
 * checks the preview and the two buttons that open system screens.
 */
package ai.braritix.app

import ai.braritix.app.sync.Account
import ai.braritix.app.sync.AccountStore
import ai.braritix.app.sync.LiveSession
import ai.braritix.app.sync.SyncService
import ai.braritix.app.sync.SyncSnapshot
import ai.braritix.app.sync.SyncStore
import ai.braritix.app.tts.TtsScope
import ai.braritix.app.tts.TtsSettings
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Writes to the "account" preferences directly, so the test can change the account state
     * between snapshots.
     */
    private val accounts = AccountStore(app)

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun Activity.views(): List<View> {
        // Depth-first from the decor view, parent before children, so list order follows the
        // layout tree.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window.decorView)
    }

    /**
     * first throws NoSuchElementException when no view matches, which fails the test.
     */
    private inline fun <reified T : TextView> Activity.named(res: Int) =
        views().filterIsInstance<T>().first { it.text == getString(res) }

    private fun Activity.radio(text: String) = views().filterIsInstance<RadioButton>().first { it.text == text }

    /** The status line: the body text right under the title. */
    private fun Activity.status() = (views().filterIsInstance<TextView>()[1]).text.toString()

    /**
     * Idling the main looper finishes any work the publish posts there before the assertions run.
     */
    private fun publish(snapshot: SyncSnapshot) {
        SyncStore.publish(snapshot)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A running session with empty lastText; the status tests only count sessions.
     */
    private fun session(id: String) = LiveSession(id, "t", "a", false, "running", "", 1)

    @Test
    fun statusFollowsItsOrderAndTheSwitchDrivesSync() {
        // Connected but no account: the status reads no-account and the switch is disabled, so the
        // account check outranks the connection state.
        publish(SyncSnapshot(connected = true, needsLogin = false, sessions = emptyList()))
        val screen = open()
        val switch = screen.named<Switch>(R.string.settings_sync_enabled)
        assertEquals(app.getString(R.string.settings_status_no_account), screen.status())
        assertFalse(switch.isEnabled)

        // With an account and the switch off, the status reads off even though the snapshot says
        // connected. Publishing the current snapshot again is how the test gets the screen to show
        // the new account state.
        accounts.save(Account("u", ByteArray(32)))
        accounts.enabled = false
        publish(SyncStore.snapshot)
        assertEquals(app.getString(R.string.settings_status_off), screen.status())
        assertTrue(switch.isEnabled)
        assertFalse(switch.isChecked)

        // One tap stores the choice and starts SyncService; the status reads idle until a new
        // snapshot arrives.
        switch.performClick()
        assertTrue(accounts.enabled)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.sync_idle), screen.status())

        // Connected shows running with the session count, 2 here. Not connected shows connecting
        // even with a session, and needsLogin shows needs-login.
        publish(SyncSnapshot(connected = true, needsLogin = false, sessions = listOf(session("a"), session("b"))))
        assertEquals(app.getString(R.string.sync_running, 2), screen.status())
        publish(SyncSnapshot(connected = false, needsLogin = false, sessions = listOf(session("a"))))
        assertEquals(app.getString(R.string.sync_connecting), screen.status())
        publish(SyncSnapshot(connected = false, needsLogin = true, sessions = emptyList()))
        assertEquals(app.getString(R.string.sync_needs_login), screen.status())

        // Turning sync off stops the service and shows off, whatever the last snapshot said.
        switch.performClick()
        assertFalse(accounts.enabled)
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.settings_status_off), screen.status())
    }

    @Test
    fun speechChoicesAreKeptAndShownAgain() {
        val screen = open()
        // Each switch starts at its stored default, so one tap flips it: enabled and foreground
        // and pause media go from false to true, read title from true to false.
        screen.named<Switch>(R.string.settings_tts_enabled).performClick()
        screen.named<Switch>(R.string.settings_tts_title).performClick()
        screen.named<Switch>(R.string.settings_tts_foreground).performClick()
        screen.named<Switch>(R.string.settings_tts_pause_media).performClick()
        // Scope ALL, the fast rate (1.5) and the whole-length choice (0) are picked by label text.
        screen.radio(app.getString(R.string.settings_scope_all)).performClick()
        screen.radio(app.getString(R.string.settings_rate_fast)).performClick()
        screen.radio(app.getString(R.string.settings_length_all)).performClick()

        val tts = TtsSettings(app)
        assertEquals(listOf(true, false, true, true), listOf(tts.enabled, tts.readTitle, tts.whenForeground, tts.pauseMedia))
        assertEquals(Triple(TtsScope.ALL, 1.5f, 0), Triple(tts.scope, tts.rate, tts.maxChars))

        // A new screen reads the stored values, so its checked states come from storage, not from
        // the first screen's views.
        val again = open()
        assertEquals(
            listOf(true, false, true, true),
            listOf(R.string.settings_tts_enabled, R.string.settings_tts_title, R.string.settings_tts_foreground, R.string.settings_tts_pause_media)
                .map { again.named<Switch>(it).isChecked },
        )
        // The final-scope radio reading false shows that the scope choices exclude each other.
        assertEquals(
            listOf(true, false, true, true),
            listOf(R.string.settings_scope_all, R.string.settings_scope_final, R.string.settings_rate_fast, R.string.settings_length_all)
                .map { again.radio(app.getString(it)).isChecked },
        )
    }

    @Test
    fun previewSpeaksTheSampleAtTheChosenRateAndButtonsOpenSystemScreens() {
        // Stored before the screen opens, so the preview uses it.
        TtsSettings(app).rate = 0.8f
        val screen = open()
        screen.named<Button>(R.string.settings_tts_preview).performClick()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The preview is spoken only once the engine reports SUCCESS, so the test calls the init
        // listener itself.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(app.getString(R.string.settings_tts_sample), shadowOf(engine).lastSpokenText)
        // The rate is read from TextToSpeech's private mParams bundle, where 0.8 is kept as 80,
        // the rate times 100.
        val params = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(engine) as Bundle
        assertEquals(80, params.getInt("rate"))

        screen.named<Button>(R.string.settings_battery).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(screen).nextStartedActivity.action)

        // The system speech screen is missing here: the main settings screen opens instead, and
        // with that missing too the tap does nothing.
        shadowOf(app).checkActivities(true)
        screen.named<Button>(R.string.settings_tts_system).performClick()
        assertNull(shadowOf(screen).nextStartedActivity)
        // Registering a resolver for ACTION_SETTINGS gives the fallback somewhere to go.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "Main" } },
        )
        screen.named<Button>(R.string.settings_tts_system).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }
}
