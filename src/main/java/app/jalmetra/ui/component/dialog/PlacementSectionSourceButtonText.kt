/*
 * Shows the choice's source directory as a single Text in the caller's row, with no formatting or
 * fallback.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.jalmetra.mods.GenericOptionChoice

internal class PlacementSectionSourceButtonText(
    private val choice: GenericOptionChoice,
) {
    @Composable
    fun RowScope.Content() {
        Text(choice.sourceDirectory)
    }
}
