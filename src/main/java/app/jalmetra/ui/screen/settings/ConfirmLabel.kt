/*
 * Renders the given string as plain Text from a RowScope extension, as button row content.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text of the confirm button. */
class ConfirmLabel(private val confirmLabel: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(confirmLabel)
    }
}
