/*
 * Runs sync as a foreground service: each start command reloads the saved account, keeps or
 * replaces one SyncClient, and shows an ongoing status notification. It subscribes to SyncStore in
 * onCreate and unsubscribes in onDestroy. Snapshot events go through scheduleNotify on the main
 * handler, so the status notification is redrawn at most about once per second, and only when the
 * login/connected pair changes. Replies are posted to the main thread. There, speak applies the
 * TTS gates, and showReply posts a per-session notification for final replies while the app is in
 * the background.
 */
package ai.braritix.app.sync

import ai.braritix.app.MainActivity
import ai.braritix.app.R
import ai.braritix.app.SettingsActivity
import ai.braritix.app.tts.ReplySpeaker
import ai.braritix.app.tts.SpeechText
import ai.braritix.app.tts.TtsScope
import ai.braritix.app.tts.TtsSettings
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager

/**
 * 手机端同步的前台服务。
 *
 * 账号在 [AccountStore] 里取，每次 start 都重读，账号变了就重新接入。
 *
 * 常驻通知按状态显示：需要登录 / 连接中 / 同步中。
 */
class SyncService : Service() {

    /**
     * Main-thread handler. The notify bookkeeping fields and reply handling are touched only from
     * runs posted here or from lifecycle callbacks, which also run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The one live client, or null. onStartCommand builds a new client only while this is null.
     */
    private var client: SyncClient? = null

    /** 通知去抖：事件高频到来，至少间隔 [NOTIFY_INTERVAL_MS] 才真正 notify。 */
    private var lastNotifyAt = 0L
    /**
     * Set while a delayed notify is queued. Events arriving in that window are dropped, because
     * the queued run reads the newest snapshot anyway.
     */
    private var notifyPending = false

    /** 上次发通知时的状态签名：只有它真的变了才 notify（否则每次 snapshot 都换引用）。 */
    private var shownState: Pair<Boolean, Boolean>? = null

    /**
     * The passed snapshot is ignored; the delayed run rereads SyncStore.snapshot itself.
     */
    private val listener: (SyncSnapshot) -> Unit = { scheduleNotify() }

    /** 推来的回复在主线程处理：播读 + 应用不在台前时弹通知。 */
    private val messageListener: (ReplyMessage) -> Unit = { main.post { showReply(it) } }

    /** 懒建：第一次需要播读时才创建。 */
    private var speaker: ReplySpeaker? = null

    override fun onCreate() {
        super.onCreate()
        SyncStore.addListener(listener)
        SyncStore.addMessageListener(messageListener)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Handles the stop action, a missing or disabled account, an unchanged account (client kept),
     * and a changed account (client rebuilt).
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val accounts = AccountStore(this)
        if (intent?.action == ACTION_STOP) {
            // 手动停止也要落盘，关掉同步开关。
            accounts.enabled = false
            shutdown()
            return START_NOT_STICKY
        }

        createChannel()
        // Entered before any early exit, because a service launched with startForegroundService
        // must call startForeground promptly even if it stops right after.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(SyncStore.snapshot),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
        // Records what the first notification shows, so scheduleNotify skips an identical redraw.
        shownState = SyncStore.snapshot.needsLogin to SyncStore.snapshot.connected

        // 每次 start 重读 AccountStore 里的最新账号。
        val account = accounts.load()
        if (account == null || !accounts.enabled) {
            // 没账号或同步已关：静默退出。
            shutdown()
            return START_NOT_STICKY
        }

        // 账号变了才断开旧连接。
        val previous = this.account
        // Keys are compared by content. Reference equality would treat every freshly loaded key as
        // different and reconnect on each start. Same userId and same key bytes means the existing
        // client is kept.
        if (previous != null &&
            (previous.userId != account.userId || !previous.key.contentEquals(account.key))
        ) {
            stopClient()
        }
        this.account = account
        if (client == null) {
            // The lambda reads the WebView cookie jar for serverUrl each time it is invoked,
            // rather than capturing cookies now.
            client = SyncClient(serverUrl, account) {
                CookieManager.getInstance().getCookie(serverUrl)
            }.also { it.start() }
        }
        // If the system restarts the service, the intent is null, so it takes the normal path and
        // reloads the account.
        return START_STICKY
    }

    /**
     * The account the current client was built for, compared against on the next start.
     */
    private var account: Account? = null

    override fun onDestroy() {
        SyncStore.removeListener(listener)
        SyncStore.removeMessageListener(messageListener)
        speaker?.shutdown()
        speaker = null
        stopClient()
        // Drops queued notify runs and reply posts, so none of them touch the service after
        // destroy.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * When no client exists, the offline snapshot is published directly. Otherwise it is handed to
     * the client's stop.
     */
    private fun stopClient() {
        // 发布一个明确的未连接、无会话状态。
        val offline = SyncSnapshot(connected = false, needsLogin = false, sessions = emptyList())
        val c = client
        if (c == null) {
            SyncStore.publish(offline)
            return
        }
        // Cleared before stopping, so the next onStartCommand builds a fresh client.
        client = null
        c.stop(offline)
    }

    private fun shutdown() {
        stopClient()
        account = null
        // Also removes the ongoing status notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** 把高频事件收敛成每秒至多一次真正的 notify。 */
    private fun scheduleNotify() {
        // Listeners run on the publisher's thread, so this hops to main before reading or writing
        // the bookkeeping fields.
        main.post {
            if (notifyPending) return@post
            // Example: lastNotifyAt=10000 and now=10300 gives wait=700 ms. If the last run was
            // over a second ago, wait is negative and is coerced to 0.
            val wait = lastNotifyAt + NOTIFY_INTERVAL_MS - System.currentTimeMillis()
            notifyPending = true
            main.postDelayed({
                notifyPending = false
                // The timestamp advances even when the redraw is skipped below.
                lastNotifyAt = System.currentTimeMillis()
                val s = SyncStore.snapshot
                // Only needsLogin and connected affect the title, so changes to the session list
                // alone never redraw.
                val signature = s.needsLogin to s.connected
                if (signature == shownState) return@postDelayed
                shownState = signature
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIFICATION_ID, buildNotification(s))
            }, wait.coerceAtLeast(0))
        }
    }

    /** 推来的一条回复：先播读，是最终回复且应用在台后时再发通知。 */
    private fun showReply(msg: ReplyMessage) {
        // Runs for every reply, non-final and foreground ones included; speak applies its own
        // gates.
        speak(msg)
        if (!msg.final || AppVisibility.visible) return
        val manager = getSystemService(NotificationManager::class.java)
        val prefix = if (msg.agentLinked) "[团队] " else ""
        val preview = if (msg.truncated) msg.text + "\n…（内容过长，已截断）" else msg.text

        // 锁屏用的脱敏版：不露会话名和内容。
        val public = Notification.Builder(this, CHANNEL_REPLY)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentTitle(getString(R.string.sync_reply_public))
            .build()

        val open = PendingIntent.getActivity(
            this,
            msg.sessionId.hashCode(),
            Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_SESSION_ID, msg.sessionId)
                .putExtra(MainActivity.EXTRA_DEVICE_ID, msg.deviceId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Using the sessionId hash as both the notification id and the request code means a newer
        // final reply for a session replaces that session's notification and intent extras. The
        // collapsed text is the first non-blank line, trimmed; for example, "\n  Done.\nmore"
        // shows "Done.". If every line is blank, the whole preview is shown.
        manager.notify(
            msg.sessionId.hashCode(),
            Notification.Builder(this, CHANNEL_REPLY)
                .setSmallIcon(R.drawable.ic_stat_sync)
                .setContentTitle(prefix + msg.title)
                .setContentText(preview.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: preview)
                .setStyle(Notification.BigTextStyle().bigText(preview))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(public)
                // 用消息自带的时间而非通知构造时。
                .setWhen(msg.receivedAt)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build(),
        )
    }

    private fun speak(msg: ReplyMessage) {
        val s = TtsSettings(this)
        // 三条门禁各自一行原因，记下为什么没出声。
        val blocked =
            when {
                // The first matching gate wins. A disabled setting while in the foreground logs
                // "disabled".
                !s.enabled -> "disabled"
                s.scope == TtsScope.FINAL && !msg.final -> "scope is final-only"
                AppVisibility.visible && !s.whenForeground -> "app in foreground"
                else -> null
            }
        if (blocked != null) {
            Log.i(
                TAG,
                "not speaking reply (final=${msg.final}, ${msg.text.length} chars): $blocked",
            )
            return
        }
        val body = SpeechText.prepare(
            msg.title,
            msg.text,
            s.readTitle,
            s.maxChars,
            msg.truncated,
        )
        // Created on first use and reused until onDestroy shuts it down.
        val sp = speaker ?: ReplySpeaker(this).also { speaker = it }
        sp.speak(body, s.rate, if (msg.final) ReplySpeaker.Priority.FINAL else ReplySpeaker.Priority.NORMAL)
    }

    /**
     * The status channel is low importance with no badge, and hides content on the lock screen.
     */
    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.sync_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        // 默认重要性：回复通知要出声，常驻频道则保持低调。
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_REPLY,
                getString(R.string.sync_reply_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { lockscreenVisibility = Notification.VISIBILITY_PRIVATE },
        )
    }

    /**
     * Request codes 0, 1 and 2 keep the three PendingIntents from overwriting one another.
     */
    private fun buildNotification(s: SyncSnapshot): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping this delivers ACTION_STOP to onStartCommand, which also turns sync off in
        // AccountStore.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, SyncService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val settings = PendingIntent.getActivity(
            this,
            2,
            Intent(this, SettingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // needsLogin takes precedence. For example, needsLogin=true with connected=false shows the
        // login title, not "connecting".
        val title =
            when {
                s.needsLogin -> getString(R.string.sync_needs_login)
                !s.connected -> getString(R.string.sync_connecting)
                else -> getString(R.string.sync_active)
            }
        val public = Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_sync)
            .setContentTitle(getString(R.string.app_name))
            .build()
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setContentTitle(title)
            // 锁屏上只显示脱敏版。
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setOngoing(true) // 服务存活期间常驻
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(open)
            .addAction(
                Notification.Action.Builder(
                    null,
                    getString(R.string.sync_settings),
                    settings,
                ).build(),
            )
            .addAction(Notification.Action.Builder(null, getString(R.string.sync_stop), stop).build())
            .build()
    }

    companion object {
        private const val TAG = "SyncService"
        private const val CHANNEL_ID = "sync"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "ai.braritix.app.sync.STOP"

        /** 回复通知用的频道，与常驻的低重要性频道分开。 */
        private const val CHANNEL_REPLY = "reply"

        /** 事件通知最小间隔。 */
        private const val NOTIFY_INTERVAL_MS = 1000L

        /** 同步服务器的地址；测试和本机运行把它指向这台机器上的替身。 */
        @Volatile
        var serverUrl = "https://sync.example"

        /** 以前台服务方式启动同步。 */
        fun start(context: Context) {
            // The resulting onStartCommand performs the required startForeground call.
            context.startForegroundService(Intent(context, SyncService::class.java))
        }

        fun stop(context: Context) {
            // Unlike ACTION_STOP, this leaves AccountStore.enabled untouched; onDestroy still
            // stops the client.
            context.stopService(Intent(context, SyncService::class.java))
        }
    }
}
