/*
 * Builds the settings screen in code as one vertical column inside a scroll view, where each
 * control writes its new value straight to TtsSettings or AccountStore. A status line is rebuilt
 * from the saved account, the sync flag and SyncStore's snapshot. While the activity is started, a
 * SyncStore listener reposts that rebuild onto the main thread. Turning the sync switch saves the
 * flag and starts or stops SyncService. The buttons open system settings pages and fall back to
 * the top-level settings page when a page cannot be opened.
 */
package ai.braritix.app

import ai.braritix.app.sync.AccountStore
import ai.braritix.app.sync.SyncService
import ai.braritix.app.sync.SyncSnapshot
import ai.braritix.app.sync.SyncStore
import ai.braritix.app.tts.ReplySpeaker
import ai.braritix.app.tts.TtsScope
import ai.braritix.app.tts.TtsSettings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Per-device settings: the sync toggle with its status line, and the
 * text-to-speech options.
 */
class SettingsActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var accounts: AccountStore
    private lateinit var speaker: ReplySpeaker
    private lateinit var tts: TtsSettings
    private lateinit var status: TextView
    private lateinit var syncSwitch: Switch

    /**
     * Posting to the main looper keeps view updates on the main thread, whichever thread SyncStore
     * calls from. It is a field so that onStart and onStop add and remove the same instance.
     */
    private val statusListener: (SyncSnapshot) -> Unit = { main.post { refreshStatus() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tts = TtsSettings(this)
        accounts = AccountStore(this)
        speaker = ReplySpeaker(this)
        setTitle(R.string.settings_title)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(32))
        }

        root.addView(TextView(this).apply {
            setText(R.string.settings_title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.text))
        })

        // This starts empty and is filled in by refreshStatus in onStart, which runs after the
        // views exist.
        status = body("")
        root.addView(status)

        root.addView(header(R.string.settings_sync))
        // The starting state here ignores whether an account exists. refreshStatus corrects it on
        // the first start.
        syncSwitch = toggle(R.string.settings_sync_enabled, accounts.enabled, ::onSyncToggled)
        root.addView(syncSwitch)
        root.addView(body(getString(R.string.settings_sync_hint)))
        root.addView(button(R.string.settings_battery) { openBatterySettings() })

        root.addView(header(R.string.settings_tts))
        root.addView(toggle(R.string.settings_tts_enabled, tts.enabled) { tts.enabled = it })
        root.addView(body(getString(R.string.settings_tts_hint)))

        root.addView(label(R.string.settings_tts_scope))
        // The checked option is found by comparing each value with the stored scope, not by its
        // position in the list.
        root.addView(radios(
            listOf(
                getString(R.string.settings_scope_final) to TtsScope.FINAL,
                getString(R.string.settings_scope_all) to TtsScope.ALL,
            ), tts.scope
        ) {
            tts.scope = it
        })

        root.addView(toggle(R.string.settings_tts_title, tts.readTitle) { tts.readTitle = it })
        root.addView(
            toggle(R.string.settings_tts_foreground, tts.whenForeground) { tts.whenForeground = it }
        )
        root.addView(toggle(R.string.settings_tts_pause_media, tts.pauseMedia) { tts.pauseMedia = it })
        root.addView(body(getString(R.string.settings_tts_pause_media_hint)))

        root.addView(label(R.string.settings_tts_rate))
        // Matching is exact float equality, so a stored rate that is not exactly one of RATES
        // leaves no button checked.
        root.addView(radios(TtsSettings.RATES.map { rateLabel(it) to it }, tts.rate) { tts.rate = it })

        root.addView(label(R.string.settings_tts_length))
        // A stored length of 0 is shown with the "all" label (see lengthLabel).
        root.addView(radios(TtsSettings.LENGTHS.map { lengthLabel(it) to it }, tts.maxChars) {
            tts.maxChars = it
        })

        // Speaks a sample with explicit priority at the chosen rate.
        root.addView(button(R.string.settings_tts_preview) {
            speaker.speak(getString(R.string.settings_tts_sample), tts.rate, ReplySpeaker.Priority.EXPLICIT)
        })
        root.addView(button(R.string.settings_tts_system) { openSystemTtsSettings() })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.background))
            addView(root, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // The system bar insets become padding on the scroll view. Returning CONSUMED stops
            // them from also reaching the column inside.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                WindowInsetsCompat.CONSUMED
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Changes made while the activity was stopped were not heard, so the status is rebuilt at
        // once.
        SyncStore.addListener(statusListener)
        refreshStatus()
    }

    override fun onStop() {
        SyncStore.removeListener(statusListener)
        super.onStop()
    }

    override fun onDestroy() {
        // The speaker is created in onCreate, so it is released here rather than in onStop.
        speaker.shutdown()
        super.onDestroy()
    }

    private fun refreshStatus() {
        val account = accounts.load()
        val snapshot = SyncStore.snapshot
        // The first matching case wins. For example, with no saved account the no-account text
        // shows even if the snapshot needs login. With a connected snapshot and no sessions, the
        // idle text shows. Otherwise the running count is formatted in.
        status.text = when {
            account == null -> getString(R.string.settings_status_no_account)
            !accounts.enabled -> getString(R.string.settings_status_off)
            snapshot.needsLogin -> getString(R.string.sync_needs_login)
            !snapshot.connected -> getString(R.string.sync_connecting)
            snapshot.sessions.isEmpty() -> getString(R.string.sync_idle)
            else -> getString(R.string.sync_running, snapshot.running)
        }
        // No account means there is nothing to sync; the switch cannot mean anything.
        syncSwitch.isEnabled = account != null
        // Bring the switch in line with the stored state without firing the listener.
        if (syncSwitch.isChecked != (accounts.enabled && account != null)) {
            syncSwitch.setOnCheckedChangeListener(null)
            syncSwitch.isChecked = accounts.enabled && account != null
            // This re-attached listener replaces the one set up by toggle() and calls
            // onSyncToggled directly, which has the same effect.
            syncSwitch.setOnCheckedChangeListener { _, on -> onSyncToggled(on) }
        }
    }

    private fun onSyncToggled(on: Boolean) {
        accounts.enabled = on
        if (on) {
            // Turning sync on with no saved account still saves the flag but stops the service.
            // refreshStatus then shows the no-account text and disables the switch.
            if (accounts.load() != null) SyncService.start(this) else SyncService.stop(this)
        } else {
            SyncService.stop(this)
        }
        // This rebuilds the status line and switch from the flag just saved, without waiting for
        // SyncStore to report.
        refreshStatus()
    }

    private fun openBatterySettings() {
        val pm = getSystemService(PowerManager::class.java)
        // If the app is already exempt, this opens the general optimization list. If not, it asks
        // for this package directly through a package: URI.
        val intent = if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        } else {
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")
            )
        }
        startOrFallback(intent)
    }

    private fun openSystemTtsSettings() = startOrFallback(Intent("com.android.settings.TTS_SETTINGS"))

    /**
     * A missing target falls back to the top-level settings screen. If that is missing too, the
     * tap does nothing and nothing is thrown.
     */
    private fun startOrFallback(intent: Intent) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Exact float matching picks the label. Any rate not listed here, such as a value above 1.5,
     * gets the "faster" label.
     */
    private fun rateLabel(rate: Float) = when (rate) {
        0.8f -> getString(R.string.settings_rate_slow)
        1.0f -> getString(R.string.settings_rate_normal)
        1.25f -> "1.25×"
        1.5f -> getString(R.string.settings_rate_fast)
        else -> getString(R.string.settings_rate_faster)
    }

    /**
     * 0 means no length limit. Any other value is formatted into the character-count string, for
     * example 300 gives that string with 300 in it.
     */
    private fun lengthLabel(chars: Int) =
        if (chars == 0) getString(R.string.settings_length_all)
        else getString(R.string.settings_length_chars, chars)

    /**
     * The result is truncated, not rounded. For example, at density 2.75, 20 becomes 55 and 3
     * becomes 8.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun header(res: Int) = TextView(this).apply {
        setText(res)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.progress))
        setPadding(0, dp(28), 0, dp(4))
    }

    private fun label(res: Int) = TextView(this).apply {
        setText(res)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(getColor(R.color.text))
        setPadding(0, dp(14), 0, dp(2))
    }

    private fun body(text: String) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(getColor(R.color.text_dim))
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun toggle(res: Int, checked: Boolean, onChange: (Boolean) -> Unit) =
        Switch(this).apply {
            setText(res)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(getColor(R.color.text))
            isChecked = checked
            setPadding(0, dp(10), 0, dp(10))
            // The listener is attached after isChecked is set, so the starting value does not call
            // onChange.
            setOnCheckedChangeListener { _, on -> onChange(on) }
        }

    private fun button(res: Int, onClick: () -> Unit) = Button(this).apply {
        setText(res)
        isAllCaps = false
        setOnClickListener { onClick() }
        // Wrap-size params with start gravity keep each button at its natural width instead of
        // stretching it across the column.
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            topMargin = dp(12)
            gravity = Gravity.START
        }
    }

    /** One radio group per decision, selecting by value rather than by position. */
    private fun <T> radios(options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) =
        RadioGroup(this).apply {
            orientation = RadioGroup.VERTICAL
            options.forEachIndexed { i, (text, value) ->
                addView(RadioButton(context).apply {
                    // RadioGroup can only keep one button checked at a time when each child has an
                    // id, so each one gets a generated id.
                    id = View.generateViewId()
                    this.text = text
                    setTextColor(getColor(R.color.text))
                    isChecked = value == selected
                    // A click listener is used instead of a checked-change listener, so onSelect
                    // runs only on a user tap and not when isChecked is set above.
                    setOnClickListener { onSelect(value) }
                    tag = i
                })
            }
        }
}
