/*
 * Wraps a lifecycle observer as a Compose effect result, so disposing the effect detaches it.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the observer given at construction, so it gets no further lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
