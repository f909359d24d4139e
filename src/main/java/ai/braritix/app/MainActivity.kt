/*
 * Hosts the web app in a WebView and joins it to the native side. onCreate wires the views and a
 * WebViewClient that shows the progress bar and, when a main-frame load fails, swaps the page for
 * an error with a retry button. It also wires a download listener that queues files in
 * DownloadManager and a receiver that reports completion only for IDs this screen queued. The
 * first page is a session page from the launching intent or START_URL, and onNewIntent reloads for
 * later session links. The JavaScript Bridge saves or clears the account and starts or stops
 * SyncService, while onResume and onPause publish foreground state through AppVisibility.
 */
package ai.braritix.app

import ai.braritix.app.sync.Account
import ai.braritix.app.sync.AccountStore
import ai.braritix.app.sync.AppVisibility
import ai.braritix.app.sync.SyncService

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The app's start: a WebView on the web app, with a JavaScript bridge that
 * hands the signed-in account to the sync service, session links from reply
 * notifications, and downloads through DownloadManager.
 */
class MainActivity : Activity() {

    /**
     * Set in onCreate and read by the Bridge and the sync check, so nothing may use it before
     * onCreate runs.
     */
    private lateinit var accounts: AccountStore
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var retry: Button

    /** The main-frame URL whose load failed; retry loads it again. */
    private var failedUrl: String? = null

    /** Downloads queued from this screen, so completions of other apps' downloads are ignored. */
    private val downloads = HashSet<Long>()

    /**
     * Runs for every completion broadcast. remove both checks and forgets the ID, so a repeat
     * broadcast, an ID not queued here, or the -1 default for a missing extra does nothing. The
     * status comes from DownloadManager's row, and a missing row gives -1, which is reported as a
     * failure.
     */
    private val downloadDone = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (!downloads.remove(id)) return
            val status = getSystemService(DownloadManager::class.java)
                .query(DownloadManager.Query().setFilterById(id))
                .use { if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1 }
            toast(if (status == DownloadManager.STATUS_SUCCESSFUL) R.string.download_saved else R.string.download_failed)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Leave the starting theme (splash window background) for the app's own.
        setTheme(R.style.Theme_BrariTix)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        accounts = AccountStore(this)
        web = requireViewById(R.id.webview)
        progress = requireViewById(R.id.progress)
        error = requireViewById(R.id.error)
        retry = requireViewById(R.id.retry)

        // System bar insets become padding on the root, as in SettingsActivity.
        ViewCompat.setOnApplyWindowInsetsListener(requireViewById(R.id.root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        // The bridge can only be called from page script, so JavaScript must be on; DOM storage
        // lets the page use localStorage and sessionStorage.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // The page reaches setAccount, clearAccount and openSettings through the object named
        // BrariTix. It is added before the first load() so that the first page already sees it.
        web.addJavascriptInterface(Bridge(), "BrariTix")
        web.webViewClient = object : WebViewClient() {
            // These callbacks only toggle the bar; load() also shows it at once, so it is visible
            // before the first callback arrives.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, err: WebResourceError) {
                // Subresource failures leave the page as it is.
                if (!request.isForMainFrame) return
                failedUrl = request.url.toString()
                showError(true)
            }
        }
        // The fifth argument, the content length, is not used.
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(url, userAgent, contentDisposition, mimeType)
        }
        // With no failed URL recorded, retry falls back to the start page.
        retry.setOnClickListener { load(failedUrl ?: BuildConfig.START_URL) }
        // The receiver lives from here until onDestroy; the ID check in downloadDone keeps out
        // completions of downloads that other apps queued.
        ContextCompat.registerReceiver(
            this,
            downloadDone,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )

        // A session link in the launching intent replaces the start page. For example, SESSION_ID
        // s1 and DEVICE_ID d1 load START_URL with session=s1&device=d1 added.
        load(sessionUrl(intent) ?: BuildConfig.START_URL)

        // Sync starts here only when an account is stored and the switch is on; otherwise
        // setAccount on the bridge starts it after sign-in.
        if (accounts.load() != null && accounts.enabled) SyncService.start(this)
        // Posting notifications needs a runtime grant only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return the newest intent. An intent without a session ID
        // leaves the current page as it is.
        setIntent(intent)
        sessionUrl(intent)?.let { load(it) }
    }

    override fun onResume() {
        super.onResume()
        // visible is true only between onResume and onPause.
        AppVisibility.visible = true
    }

    override fun onPause() {
        AppVisibility.visible = false
        super.onPause()
    }

    override fun onDestroy() {
        // The receiver is removed first, so no completion broadcast reaches the activity while its
        // views are being torn down.
        unregisterReceiver(downloadDone)
        web.destroy()
        super.onDestroy()
    }

    /** A reply notification's session, as a page of the web app; null when the intent names none. */
    private fun sessionUrl(intent: Intent?): String? {
        val session = intent?.getStringExtra(EXTRA_SESSION_ID) ?: return null
        // Uri.Builder appends and encodes the parameters, so any query START_URL already has is
        // kept.
        val uri = Uri.parse(BuildConfig.START_URL).buildUpon().appendQueryParameter("session", session)
        intent.getStringExtra(EXTRA_DEVICE_ID)?.let { uri.appendQueryParameter("device", it) }
        return uri.build().toString()
    }

    private fun load(url: String) {
        // Clearing failedUrl and hiding the error first means a retry that fails again gets a
        // fresh failedUrl from onReceivedError.
        failedUrl = null
        showError(false)
        progress.visibility = View.VISIBLE
        web.loadUrl(url)
    }

    /** The page and the error (text and retry button) take turns. */
    private fun showError(show: Boolean) {
        // INVISIBLE, not GONE, keeps the WebView's space in the layout while the error shows.
        web.visibility = if (show) View.INVISIBLE else View.VISIBLE
        error.visibility = if (show) View.VISIBLE else View.GONE
        retry.visibility = if (show) View.VISIBLE else View.GONE
        if (show) progress.visibility = View.GONE
    }

    private fun download(url: String, userAgent: String, contentDisposition: String?, mimeType: String?) {
        try {
            // The saved name is derived from Content-Disposition, the URL and the MIME type, and
            // is used both as the notification title and as the file name in Downloads.
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // DownloadManager fetches the file outside the WebView, so the WebView's cookies for
            // this URL are copied onto the request to keep the page's session.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            downloads.add(getSystemService(DownloadManager::class.java).enqueue(request))
            toast(R.string.download_started)
        } catch (_: RuntimeException) {
            // Not http(s), no Downloads folder, or DownloadManager refused it.
            toast(R.string.download_failed)
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    /** What the web app calls once it has signed the user in or out. Runs on a WebView thread. */
    private inner class Bridge {
        /** The key is the account's key in base64. */
        @JavascriptInterface
        fun setAccount(userId: String, key: String) = runOnUiThread {
            // AccountStore re-encodes the decoded bytes with NO_WRAP, so the stored text need not
            // match what the page sent.
            accounts.save(Account(userId, Base64.decode(key, Base64.DEFAULT)))
            // The switch survives sign-out, so a user who turned sync off stays off after signing
            // in again.
            if (accounts.enabled) SyncService.start(this@MainActivity)
        }

        @JavascriptInterface
        fun clearAccount() = runOnUiThread {
            // Only the account is cleared, and the service is stopped whatever the switch says.
            accounts.clear()
            SyncService.stop(this@MainActivity)
        }

        @JavascriptInterface
        fun openSettings() = runOnUiThread {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
        }
    }

    companion object {
        /**
         * Extra keys that sessionUrl reads; the sending side must use exactly these strings.
         */
        const val EXTRA_SESSION_ID = "ai.braritix.app.SESSION_ID"
        const val EXTRA_DEVICE_ID = "ai.braritix.app.DEVICE_ID"
    }
}
