/*
 * Wraps a ZipAssetInterceptor as a URI-to-response function, and a null result from serve passes
 * straight through.
 */
package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

/**
 * Source that defers to the [ZipAssetInterceptor].
 */
internal class ZipAssetSource(
    private val receiver: ZipAssetInterceptor,
) : (Uri) -> WebResourceResponse? {
    override fun invoke(uri: Uri): WebResourceResponse? = receiver.serve(uri)
}
