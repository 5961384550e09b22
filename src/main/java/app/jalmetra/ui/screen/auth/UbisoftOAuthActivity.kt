package app.jalmetra.ui.screen.auth

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import app.jalmetra.service.ubisoft.UbisoftHelperConfig
import app.jalmetra.service.ubisoft.UbisoftLoginGate
import app.jalmetra.service.ubisoft.UbisoftWebLogin
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.component.dialog.AuthWebViewDialog
import app.jalmetra.ui.theme.PluviaTheme
import java.util.Locale
import org.json.JSONTokener
import timber.log.Timber

/**
 * Signs in to Ubisoft's web auth page in a [WebView] (see [UbisoftHelperConfig] for where that
 * URL comes from). Once the page reaches the helper configured landing URL, the landing page
 * storage is polled for a session, which is handed back as a [UbisoftWebLogin] through
 * [UbisoftLoginGate].
 *
 * Close (or back) without that result delivers `null`.
 */
class UbisoftOAuthActivity : ComponentActivity() {

    /**
     * This uses the main looper, so reads run on the UI thread that the WebView requires.
     */
    private val poller = Handler(Looper.getMainLooper())
    private var finished = false
    private var webView: WebView? = null
    private var landingUrl = ""
    private var attempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginUrl = runCatching {
            // A failure in either lookup ends with done(null) before any UI is set.
            landingUrl = UbisoftHelperConfig.value(this, "ubi.web.next.url")
            UbisoftHelperConfig.loginUrl(this, Locale.getDefault().toLanguageTag())
        }.onFailure { Timber.e(it, "Ubisoft sign-in: helper configuration unavailable") }
            .getOrNull() ?: return done(null)

        setContent {
            val themeSpec = ThemeManager.activeSpec.collectAsState().value
            PluviaTheme(
                themeSpec = themeSpec,
            ) {
                // Polling starts only on the first landing load, because attempts stays 0 until
                // readStorage runs. Later reloads reuse the running retry chain.
                AuthWebViewDialog(
                    isVisible = true,
                    startUrl = loginUrl,
                    onDismissRequest = { done(null) },
                    onPageLoaded = { url, view ->
                        webView = view
                        if (isLanding(url) && attempts == 0) poller.post(readStorage)
                    },
                )
            }
        }
    }

    /** Delivers the session (at most once) to the gate and closes the activity. */
    private fun done(login: UbisoftWebLogin?) {
        if (finished) return
        finished = true
        // Cancels any pending storage retry, so no read runs after delivery.
        poller.removeCallbacksAndMessages(null)
        setResult(if (login != null) RESULT_OK else RESULT_CANCELED)
        UbisoftLoginGate.deliver(login)
        finish()
    }

    /** Back press / any teardown path without a delivered session still unblocks the gate. */
    override fun onDestroy() {
        super.onDestroy()
        // Only a real finish delivers null, so a configuration-change recreation leaves the gate
        // waiting.
        if (isFinishing && !finished) {
            finished = true
            UbisoftLoginGate.deliver(null)
        }
    }

    private fun isLanding(url: String): Boolean {
        // With no configured landing URL, no page ever matches and polling never starts.
        if (landingUrl.isEmpty()) return false
        return url.substringBefore('?').substringBefore('#').trimEnd('/') ==
            landingUrl.substringBefore('?').substringBefore('#').trimEnd('/')
    }

    /**
     * Collects every localStorage value that parses as a JSON object into a JSON array and hands
     * it to [UbisoftWebLogin.fromStorage]; retried once a second, up to 15 attempts.
     */
    private val readStorage = object : Runnable {
        override fun run() {
            val view = webView ?: return
            if (finished) return
            attempts++
            val js = "(function(){var out=[];try{for(var i=0;i<localStorage.length;i++){" +
                "try{var v=JSON.parse(localStorage.getItem(localStorage.key(i)));" +
                "if(v&&typeof v==='object'&&!Array.isArray(v))out.push(v);}catch(e){}}}" +
                "catch(e){}return JSON.stringify(out);})()"
            view.evaluateJavascript(js) { result ->
                if (finished) return@evaluateJavascript
                val payload = runCatching {
                    // evaluateJavascript reports the script's value JSON-encoded, so the
                    // stringified array arrives as a quoted JSON string, and nextValue() unwraps
                    // it. Any non-string result, such as null, gives a null payload, and that
                    // attempt counts as a miss.
                    JSONTokener(result).nextValue() as? String
                }.getOrNull()
                val login = payload?.let { UbisoftWebLogin.fromStorage(it) }
                if (login != null) {
                    Timber.i("Ubisoft sign-in: session found in page storage (attempt %d)", attempts)
                    done(login)
                } else if (attempts < 15) {
                    poller.postDelayed(this, 1000)
                } else {
                    Timber.w("Ubisoft sign-in: landing page reached but no session in its storage")
                }
            }
        }
    }
}
