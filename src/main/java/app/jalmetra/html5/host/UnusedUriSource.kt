package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Source that serves nothing; every request gets null.
 */
internal object UnusedUriSource : (Uri) -> WebResourceResponse? {
    /**
     * This always returns null, so no request ever gets a response from this source.
     */
    override fun invoke(uri: Uri): WebResourceResponse? = null
}
