package app.jalmetra.html5.host

import android.webkit.WebView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import timber.log.Timber

/**
 * Loads the HTML5 entry into [webView] once [saveSyncInboundComplete] is true. Keyed on both the
 * flag and the WebView, so the load runs whichever of the two arrives last.
 */
@Composable
fun Html5GatedLoadEffect(
    saveSyncInboundComplete: Boolean,
    webView: WebView,
    containerId: String,
    entryPath: String,
    inputModeLabel: String,
    /** A full URL to load instead of the one built from [containerId] and [entryPath]. */
    entryUrl: String? = null,
) {
    LaunchedEffect(saveSyncInboundComplete, webView) {
        // While false, nothing loads. The effect runs again once the flag turns true.
        if (!saveSyncInboundComplete) return@LaunchedEffect
        // Without an entryUrl, build the URL from the container origin; a leading slash on the
        // path is dropped.
        val url = entryUrl ?: (WebViewOrigin.originUrl(containerId) + '/' + entryPath.removePrefix("/"))
        Timber.tag("WebViewScreen").i("loading $url (inputMode=$inputModeLabel)")
        // Focus, then load, on the WebView's thread.
        webView.post {
            webView.requestFocusFromTouch()
            webView.loadUrl(url)
        }
    }
}
