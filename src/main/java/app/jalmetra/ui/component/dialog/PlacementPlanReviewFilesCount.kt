/*
 * Shows how many files are under review, with a small spinner in front while rows load. The
 * spinner and the number both read the shared loading flag. While the flag is true the number
 * comes from the plan's file list, and afterwards from the loaded rows. So the rows should be set
 * before the flag is cleared, or the old rows' size shows.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.ui.theme.PluviaTheme

internal class PlacementPlanReviewFilesCount(
    private val plan: ModInstallPlan,
    private val rowsLoading: MutableState<Boolean>,
    private val rows: MutableState<List<*>>,
) {
    @Composable
    fun RowScope.Content() {
        if (rowsLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = PluviaTheme.progressColor,
                strokeWidth = 2.dp,
            )
            // The gap is added only with the spinner, so the idle row has no leading space.
            Spacer(Modifier.width(6.dp))
        }
        Text(
            stringResource(
                R.string.nexus_review_all_files,
                // While rows are still loading, fall back to the plan's file count
                if (rowsLoading.value) plan.files.size else rows.value.size,
            ),
        )
    }
}
