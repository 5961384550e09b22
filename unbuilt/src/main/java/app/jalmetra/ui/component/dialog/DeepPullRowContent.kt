package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun DeepPullRowContent(openFull: () -> Unit, fullCmd: MutableState<ScEditableBinding?>) {
    // Shows the deep-pull binding summary; tapping the row calls openFull.
    DetailRow("Deep-pull command", summarize(fullCmd.value), openFull)
}
