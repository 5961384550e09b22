/*
 * Draws the fixed "+ Add" chip at the end of the set list. It is never shown selected and forwards
 * addSet, the remembered callback from the set list content that appends a new set and selects it.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class SteamControllerAddSetChip(private val addSet: () -> Unit) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Same skip rule as the other chips: when there is nothing to redraw, the group is
        // skipped.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1404745282, changed, -1, "app.jalmetra.ui.component.dialog.SteamControllerBindingEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:182)")
            }
            ScChip("+ Add", false, addSet, false, composer, 438, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
