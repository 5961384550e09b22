/*
 * Draws the chip for one set. Its label is the set's name or a numbered fallback, with a star
 * added for the default set, and it is shown selected while activeSetId holds this set's id.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.jalmetra.steamcontroller.ScEditableSet

class SteamControllerSetChip(
    private val s: ScEditableSet,
    private val isDef: Boolean,
    private val selectSet: () -> Unit,
    private val i: Int,
    private val activeSetId: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
) {
        if ((changed and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(109178415, changed, -1, "app.jalmetra.ui.component.dialog.SteamControllerBindingEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:173)")
            }
            // A blank name falls back to a one-based number, so with i = 2 a name of "  " shows
            // "Set 3".
            val name = s.name.ifBlank { "Set ${this.i + 1}" }
            val star = if (isDef) "  ★" else ""
            // Reading activeSetId.value here makes this chip recompose when another set becomes
            // active.
            val selected = s.id == activeSetId.value
            ScChip("$name$star", selected, selectSet, false, composer, 0, 8)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
