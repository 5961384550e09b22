/*
 * Hosts a 1dp WebView that wraps the bundled probe script in an inline HTML page. Each JSON string
 * the script sends through the bridge is forwarded to onReport on the UI thread.
 */
package app.jalmetra.html5.diag

import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Diagnostic-only WebView that runs the bundled probe script and reports its JSON
 * snapshot to [onReport].
 */
@Composable
fun Html5ProbeWebView(
    onReport: (String) -> Unit,
) {
    // Reading reportState.value at call time means a new onReport takes effect without recreating
    // the WebView, whose factory runs only once.
    val reportState = rememberUpdatedState(onReport)
    AndroidView(
        modifier = Modifier.size(1.dp),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                setBackgroundColor(android.graphics.Color.BLACK)
                // The bridge is added before loading so the page can call
                // window.__gnDiagBridge.report.
                addJavascriptInterface(ProbeBridge(this) { json -> reportState.value(json) }, "__gnDiagBridge")
                val js = context.assets.open("html5/diag/probe.js").bufferedReader().use { it.readText() }
                loadDataWithBaseURL(
                    "http://gn-diag.localhost/",
                    "<!doctype html><html><body style=\"margin:0;background:#000\"><script>$js</script></body></html>",
                    "text/html",
                    "utf-8",
                    null,
                )
            }
        },
        onRelease = { webView -> webView.destroy() },
    )
}
