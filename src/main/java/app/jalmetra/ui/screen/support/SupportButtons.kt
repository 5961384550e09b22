package app.jalmetra.ui.screen.support

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.focusOutline
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** The support screens' filled button, with the focus ring. */
@Composable
internal fun FocusableButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    RingButton(onClick = onClick, modifier = modifier, enabled = enabled, colors = supportButtonColors()) { Text(text) }
}

/** The support screens' outlined button, with the focus outline. */
@Composable
internal fun OutlinedFocusButton(text: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier.focusOutline(RoundedCornerShape(20.dp)), enabled = enabled) { Text(text) }
}
