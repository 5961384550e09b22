package app.jalmetra.ui.component

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult

/**
 * Unregisters [observer] from [contentResolver] when the effect is disposed.
 */
internal class DisplayBrightnessDisposable(
    private val contentResolver: ContentResolver,
    private val observer: DisplayBrightnessObserver,
) : DisposableEffectResult {
    /**
     * Without this the registered observer keeps writing into the state after the effect leaves
     * composition.
     */
    override fun dispose() {
        contentResolver.unregisterContentObserver(observer)
    }
}
