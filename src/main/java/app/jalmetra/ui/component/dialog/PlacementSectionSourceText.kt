/*
 * Shows the choice's source directory as one Text in the caller's row, the same output as
 * PlacementSectionSourceButtonText.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.jalmetra.mods.GenericOptionChoice

internal class PlacementSectionSourceText(
    private val choice: GenericOptionChoice,
) {
    @Composable
    fun RowScope.Content() {
        Text(choice.sourceDirectory)
    }
}
