package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SoftPullRowContent(openSoft: () -> Unit, softCmd: MutableState<ScEditableBinding?>) {
    // Shows the soft-pull binding summary; tapping the row calls openSoft.
    DetailRow("Soft-pull command", summarize(softCmd.value), openSoft)
}
