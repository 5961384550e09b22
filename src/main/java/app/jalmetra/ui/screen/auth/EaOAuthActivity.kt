package app.jalmetra.ui.screen.auth

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity

import app.jalmetra.service.ea.EaAuthManager
import app.jalmetra.service.ea.EaLoginGate

/**
 * Signs in to EA in a [WebView]: when EA's page sends the browser to its success address, the
 * code in it goes to [EaLoginGate]. Leaving without it delivers null.
 */
class EaOAuthActivity : ComponentActivity() {
    private var finished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (!url.startsWith(EaAuthManager.REDIRECT_URI)) return false
                done(Uri.parse(url).getQueryParameter("code"))
                return true
            }
        }
        setContentView(web)
        web.loadUrl(EaAuthManager.loginUrl)
    }

    private fun done(code: String?) {
        if (finished) return
        finished = true
        EaLoginGate.deliver(code)
        finish()
    }

    // Back, or any finish without a code, still unblocks the gate; a recreation does not.
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) done(null)
    }
}
