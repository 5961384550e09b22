/*
 * Keeps a Compose float state in step with display brightness. Each content change, delivered on
 * the given handler, reads the current value through BrightnessManager and writes it into the
 * state, so composables reading it recompose.
 */
package app.jalmetra.ui.component

import android.app.Activity
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableFloatState
import app.jalmetra.utils.BrightnessManager

/**
 * Re-reads the display brightness into [displayBrightnessState] whenever the
 * observed content changes.
 */
internal class DisplayBrightnessObserver(
    handler: Handler,
    private val activity: Activity,
    private val displayBrightnessState: MutableFloatState,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        displayBrightnessState.floatValue = BrightnessManager.readDisplayBrightness(activity)
    }
}
