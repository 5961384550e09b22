package app.jalmetra.html5.host

import androidx.compose.runtime.DisposableEffectResult

/**
 * [DisposableEffectResult] with nothing to clean up.
 */
class NoopDisposableEffect : DisposableEffectResult {
    /**
     * Nothing was acquired, so there is no work to do on disposal.
     */
    override fun dispose() = Unit
}
