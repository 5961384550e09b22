/*
 * Shows a radio button that is selected when fromCurrent is true, and leaves taps to the enclosing
 * row.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

@Composable
internal fun CreateControlProfileScreenFromCurrentRadio(fromCurrent: Boolean) {
    RadioButton(selected = fromCurrent, onClick = null)
}
