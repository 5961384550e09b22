/*
 * Draws one chip of a key grid, labelled by keyLabel(k) and shown selected only when the selected
 * string equals k.name, so selection is matched by name rather than by instance; pick is handed to
 * ScChip unchanged.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.caltania.xserver.XKeycode

class KeyGridChip(
    private val k: XKeycode,
    private val selected: String,
    private val pick: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
) {
        // Composes unless the change flags and the composer both allow a skip, in which case
        // control falls through to skipToGroupEnd.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1455376427, changed, -1, "app.jalmetra.ui.component.dialog.KeyGrid.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:1081)")
            }
            ScChip(keyLabel(k), selected == k.name, pick, false, composer, 0, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
