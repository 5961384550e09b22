/*
 * Picks the label for the resolve action: a count of files to resolve when there are any,
 * otherwise the custom placement text.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.jalmetra.R

internal class PlacementPlanReviewResolveLabel(
    private val resolveCount: Int,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (resolveCount > 0) {
                stringResource(R.string.nexus_resolve_files, resolveCount)
            } else {
                stringResource(R.string.nexus_custom_placement)
            },
        )
    }
}
