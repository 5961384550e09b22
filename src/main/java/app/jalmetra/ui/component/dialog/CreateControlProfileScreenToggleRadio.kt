/*
 * Shows the inverse radio, selected when fromCurrent is false, and leaves taps to the row.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

@Composable
internal fun CreateControlProfileScreenToggleRadio(fromCurrent: Boolean) {
    RadioButton(selected = !fromCurrent, onClick = null)
}
