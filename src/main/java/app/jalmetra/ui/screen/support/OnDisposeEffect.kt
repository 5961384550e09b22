/*
 * Ends a Compose disposable effect by detaching its lifecycle observer from the owner.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the owner keeps notifying the observer after disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
