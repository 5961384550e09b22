/*
 * Draws the text of one dropdown entry, bold when its value equals the currently selected value
 * and normal otherwise.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

class LabeledDropdownLabel(
    private val lbl: String,
    private val value: Any?,
    private val selected: Any?,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
) {
        // Skips only when the flags and the composer both allow it; otherwise the label is emitted
        // and the method returns before skipToGroupEnd.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-279207650, changed, -1, "app.jalmetra.ui.component.dialog.LabeledDropdown.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:1178)")
            }
            // The comparison uses equals on Any?, so two nulls count as a match and the entry is
            // bold, while a null on only one side never matches.
            Text(
                text = lbl,
                fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal,
                composer = composer,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
