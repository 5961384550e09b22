/*
 * Builds a DetailRow for the soft-pull command from a summary of softCmd's possibly null value and
 * openSoft.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.steamcontroller.EditBinding

@Composable
internal fun SoftPullRowContent(openSoft: () -> Unit, softCmd: MutableState<EditBinding?>) {
    DetailRow("Soft-pull command", summarize(softCmd.value), openSoft)
}
