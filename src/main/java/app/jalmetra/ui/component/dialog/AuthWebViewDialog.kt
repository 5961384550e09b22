package app.jalmetra.ui.component.dialog

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A store's sign-in page in a full-screen [WebView] dialog. Each page that finishes loading is
 * reported with the view, so the caller can read what the page left (its address, its storage).
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AuthWebViewDialog(
    isVisible: Boolean,
    startUrl: String,
    onDismissRequest: () -> Unit,
    onPageLoaded: (String, WebView) -> Unit,
) {
    if (!isVisible) return
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) = onPageLoaded(url, view)
                    }
                    loadUrl(startUrl)
                }
            },
        )
    }
}
