/*
 * Builds a DetailRow for the click-at-bottom-of-pull binding from a summary of clickBind's
 * possibly null value and openClick.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.steamcontroller.EditBinding

@Composable
internal fun ClickBindRowContent(openClick: () -> Unit, clickBind: MutableState<EditBinding?>) {
    DetailRow("Click at the bottom of the pull", summarize(clickBind.value), openClick)
}
