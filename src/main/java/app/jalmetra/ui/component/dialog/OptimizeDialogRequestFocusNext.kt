/*
 * Consumes a one-shot focus request: focuses the stored requester after layout, then clears it.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.ui.component.requestFocusAfterLayout

internal suspend fun optimizeDialogRequestFocusNext(focusNext: MutableState<FocusRequester?>) {
    val target = focusNext.value
    if (target != null) target.requestFocusAfterLayout()
    // Clearing keeps a later run from focusing the same target again.
    focusNext.value = null
}
