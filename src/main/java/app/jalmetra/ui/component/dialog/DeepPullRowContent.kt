/*
 * Builds a DetailRow for the deep-pull command from a summary of fullCmd's possibly null value and
 * openFull.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.steamcontroller.EditBinding

@Composable
internal fun DeepPullRowContent(openFull: () -> Unit, fullCmd: MutableState<EditBinding?>) {
    DetailRow("Deep-pull command", summarize(fullCmd.value), openFull)
}
