/*
 * Robolectric tests that drive MainActivity through its WebView shadow. They cover the URL that
 * loads, how main-frame errors swap the views, how the bridge writes AccountStore and starts or
 * stops SyncService, how session extras shape the URL, and how downloads reach DownloadManager and
 * the toasts. Each test launches a new activity, run through to resumed.
 */
package ai.braritix.app

import ai.braritix.app.sync.AccountStore
import ai.braritix.app.sync.SyncService
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() runs create, start and resume, so onCreate's first load has happened before any
     * check.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.web() = requireViewById<WebView>(R.id.webview)
    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as false.
     */
    private fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    /**
     * A minimal request; MainActivity's error handler reads only getUrl and isForMainFrame.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The handler ignores the code and description, so any error works here.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun opensStartUrlShowsLoadErrorAndRetries() {
        val activity = launch().get()
        val web = shadowOf(activity.web())
        assertEquals(BuildConfig.START_URL, web.lastLoadedUrl)
        // load() shows the progress bar before any page callback, so it is visible right after
        // launch.
        assertEquals(true, activity.shown(R.id.progress))

        // A failed image leaves the page alone; a failed page swaps it for the error and retry.
        web.webViewClient.onReceivedError(activity.web(), request("https://cdn.example/a.png", false), offline)
        assertEquals(false, activity.shown(R.id.error))
        web.webViewClient.onReceivedError(activity.web(), request("https://app.example/x", true), offline)
        assertEquals(listOf(false, true, true), listOf(R.id.webview, R.id.error, R.id.retry).map { activity.shown(it) })

        // Retry loads failedUrl, the failed main-frame URL, not START_URL.
        activity.requireViewById<View>(R.id.retry).performClick()
        assertEquals("https://app.example/x", web.lastLoadedUrl)
        assertEquals(listOf(true, false, false), listOf(R.id.webview, R.id.error, R.id.retry).map { activity.shown(it) })
    }

    @Test
    fun bridgeSignsInAndOut() {
        val activity = launch().get()
        val bridge = shadowOf(activity.web()).getJavascriptInterface("BrariTix")
        // As the WebView calls it: by name, through reflection.
        fun call(name: String, vararg args: String) =
            bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)

        call("setAccount", "user-1", "AAECAw==")
        val account = AccountStore(app).load()!!
        assertEquals("user-1", account.userId)
        assertEquals(listOf<Byte>(0, 1, 2, 3), account.key.toList())
        // No account existed at launch, so this start comes from setAccount, with the switch at
        // its default of on.
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        call("clearAccount")
        assertNull(AccountStore(app).load())
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        call("openSettings")
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun sessionLinkLoadsThatSession() {
        val open = Intent(app, MainActivity::class.java)
            .putExtra("ai.braritix.app.SESSION_ID", "s1").putExtra("ai.braritix.app.DEVICE_ID", "d1")
        val controller = launch(open)
        // Both extras become query parameters, session first, then device.
        assertEquals("https://app.example?session=s1&device=d1", shadowOf(controller.get().web()).lastLoadedUrl)

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("ai.braritix.app.SESSION_ID", "s2"))
        // newIntent reaches onNewIntent; without a device extra only session is added.
        assertEquals("https://app.example?session=s2", shadowOf(controller.get().web()).lastLoadedUrl)
    }

    @Test
    fun downloadGoesToDownloadManagerAndReportsCompletion() {
        val activity = launch().get()
        val listener = shadowOf(activity.web()).downloadListener
        val manager = app.getSystemService(DownloadManager::class.java)

        // The last argument is the content length, which MainActivity ignores.
        listener.onDownloadStart("https://app.example/report.pdf", "agent", null, "application/pdf", 10)
        assertEquals(app.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        // The only queued request is the one just made, so the first row holds its ID.
        val id = manager.query(DownloadManager.Query()).use {
            it.moveToFirst()
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        val request = shadowOf(manager).getRequest(id)
        assertEquals("https://app.example/report.pdf", shadowOf(request).uri.toString())

        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // Idling the main looper delivers the broadcast to the receiver before the toast is
        // checked.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.download_saved), ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only http(s): the page's blob: link can't be queued.
        listener.onDownloadStart("blob:https://app.example/1", "agent", null, "text/plain", 1)
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        // Still 1: the blob request was refused before enqueue.
        assertEquals(1, shadowOf(manager).requestCount)
    }
}
