/*
 * Draws one modifier chip whose text is the second element of mk and whose selected state depends
 * on whether name is in the selected set; mk.first plays no part here, and toggle is passed to
 * ScChip as is.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ModifierChip(
    private val mk: Pair<*, *>,
    private val selected: Set<String>,
    private val name: String,
    private val toggle: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1655111181, changed, -1, "app.jalmetra.ui.component.dialog.ModifierRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:1008)")
            }
            // mk.second must be a non-null String, because the cast throws otherwise.
            ScChip(mk.second as String, selected.contains(name), toggle, false, composer, 0, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
