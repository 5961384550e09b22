package app.jalmetra.html5.host

import android.webkit.CookieManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.webkit.Profile

import app.jalmetra.html5.asar.ProtocolServedPage

import java.util.concurrent.atomic.AtomicReference

/**
 * Flushes the cookie jar when the effect is disposed: the per-page profile's jar
 * when page profiles are supported, otherwise the process-wide one if an
 * own-origin page was served. Failures are ignored.
 */
class CookieFlushOnDispose(
    private val scope: DisposableEffectScope,
    private val pageProfilesSupported: Boolean,
    private val pageProfile: AtomicReference<Profile?>,
    private val ownOriginPage: ProtocolServedPage?,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any flush error, so disposal never throws. When page profiles are
        // supported but none was set, nothing is flushed, even with an own-origin page.
        runCatching {
            // Per-page Profile CookieManager where supported; otherwise the
            // process-wide manager.
            if (pageProfilesSupported) pageProfile.get()?.cookieManager?.flush()
            else if (ownOriginPage != null) CookieManager.getInstance().flush()
        }
    }
}
