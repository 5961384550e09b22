/*
 * Labels the toggle that shows or hides the placement reason. It reads the shared flag during
 * composition, so the text changes whenever the flag does.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R

internal class PlacementPlanReviewWhyLabel(
    private val showWhy: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (showWhy.value) {
                stringResource(R.string.nexus_hide_placement_reason)
            } else {
                stringResource(R.string.nexus_why_this_placement)
            },
        )
    }
}
