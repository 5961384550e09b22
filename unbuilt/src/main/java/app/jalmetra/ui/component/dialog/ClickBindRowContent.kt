package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ClickBindRowContent(openClick: () -> Unit, clickBind: MutableState<ScEditableSecondary?>) {
    // Shows the bottom-click binding summary; tapping the row calls openClick.
    DetailRow("Click at the bottom of the pull", summarize(clickBind.value), openClick)
}
