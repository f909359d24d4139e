/*
 * Speech options in the private "tts" preferences file. Each getter reads the preferences every
 * time, so a value set through one instance shows in any other at once.
 */
package ai.braritix.app.tts

import android.content.Context

/** 朗读选项，存在 SharedPreferences 里；每个新实例都重读（服务每条回复建一个）。 */
class TtsSettings(context: Context) {

    private val prefs = context.getSharedPreferences("tts", Context.MODE_PRIVATE)

    /**
     * Speech stays off until the user turns it on.
     */
    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) = prefs.edit().putBoolean("enabled", value).apply()

    /**
     * Stored by enum name. valueOf throws if a stored name matches no constant, and a missing
     * value reads as FINAL.
     */
    var scope: TtsScope
        get() = TtsScope.valueOf(prefs.getString("scope", null) ?: TtsScope.FINAL.name)
        set(value) = prefs.edit().putString("scope", value.name).apply()

    var readTitle: Boolean
        get() = prefs.getBoolean("read_title", true)
        set(value) = prefs.edit().putBoolean("read_title", value).apply()

    var whenForeground: Boolean
        get() = prefs.getBoolean("when_foreground", false)
        set(value) = prefs.edit().putBoolean("when_foreground", value).apply()

    var pauseMedia: Boolean
        get() = prefs.getBoolean("pause_media", false)
        set(value) = prefs.edit().putBoolean("pause_media", value).apply()

    var rate: Float
        get() = prefs.getFloat("rate", 1.0f)
        set(value) = prefs.edit().putFloat("rate", value).apply()

    /** 最多读多少字，0 = 全文。 */
    var maxChars: Int
        get() = prefs.getInt("max_chars", 300)
        set(value) = prefs.edit().putInt("max_chars", value).apply()

    companion object {
        /** 与 SettingsActivity.rateLabel 的字面量一一对应。 */
        val RATES = listOf(0.8f, 1.0f, 1.25f, 1.5f, 2.0f)
        // The choices for maxChars; 0 reads the whole reply.
        val LENGTHS = listOf(100, 300, 1000, 0)
    }
}
