/*
 * STAND-IN for the device: starts the app under Robolectric as Android would (the launcher intent
 * builds MainActivity through its lifecycle) and prints what the screen shows. Asserts nothing.
 * Run: mvn -B -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false
 */
package ai.braritix.app.stubs

import ai.braritix.app.MainActivity
import ai.braritix.app.R
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Device {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = activity.requireViewById<WebView>(R.id.webview)
        println("launched ${intent?.component?.className}")
        // Robolectric's WebView only records the URL given to loadUrl; unlike a device's WebView,
        // it fetches and renders nothing.
        println("webview loads ${shadowOf(web).lastLoadedUrl}")
        for ((name, id) in listOf("webview" to R.id.webview, "progress" to R.id.progress, "error" to R.id.error, "retry" to R.id.retry)) {
            val view = activity.requireViewById<View>(id)
            val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
            println("$name${text}: ${if (view.visibility == View.VISIBLE) "shown" else "hidden"}")
        }
    }
}
