/*
 * Wraps an AsarAssetInterceptor as a plain URI-to-response function, so it can be passed wherever
 * such a function is expected.
 */
package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

import app.jalmetra.html5.asar.AsarAssetInterceptor

/**
 * Source that defers to the [AsarAssetInterceptor].
 */
internal class AsarAssetSource(
    private val receiver: AsarAssetInterceptor,
) : (Uri) -> WebResourceResponse? {
    override fun invoke(uri: Uri): WebResourceResponse? = receiver.serve(uri)
}
