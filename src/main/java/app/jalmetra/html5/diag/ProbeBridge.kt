package app.jalmetra.html5.diag

import android.webkit.JavascriptInterface
import android.webkit.WebView

/** JS→Android report bridge; delivers reports on the view's UI thread. */
internal class ProbeBridge(
    private val view: WebView,
    private val onReport: (String) -> Unit,
) {
    @JavascriptInterface
    fun report(json: String) {
        // Bridge calls arrive off the UI thread, so post moves delivery onto it.
        view.post { onReport(json) }
    }
}
