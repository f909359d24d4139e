/*
 * Keeps the signed-in account and the sync switch in the private "account" preferences file. The
 * key is stored as NO_WRAP base64 and decoded on each load, so each load returns a new Account.
 * apply() updates the in-memory preferences at once and writes to disk later.
 */
package ai.braritix.app.sync

import android.content.Context
import android.util.Base64

/**
 * 账号和同步开关，存在 SharedPreferences 里。页面登录后经 MainActivity 写入，服务每次 start 重读。
 */
class AccountStore(context: Context) {

    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /** 同步开关：默认开，直到用户关掉。 */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /** 没人登录时为 null。 */
    fun load(): Account? {
        // Both entries must be present; if only one is stored, the user reads as signed out.
        val userId = prefs.getString(KEY_USER, null) ?: return null
        val key = prefs.getString(KEY_KEY, null) ?: return null
        return Account(userId, Base64.decode(key, Base64.NO_WRAP))
    }

    fun save(account: Account) {
        prefs.edit()
            .putString(KEY_USER, account.userId)
            .putString(KEY_KEY, Base64.encodeToString(account.key, Base64.NO_WRAP))
            .apply()
    }

    /** 退出登录：只清账号，同步开关保留。 */
    fun clear() {
        prefs.edit().remove(KEY_USER).remove(KEY_KEY).apply()
    }

    private companion object {
        const val KEY_ENABLED = "sync_enabled"
        const val KEY_USER = "user_id"
        const val KEY_KEY = "account_key"
    }
}
