/*
 * Shows a single text label naming the recommended action for a mod health issue, placed as a
 * child of a Compose Row.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.mods.ModHealthAction
import app.jalmetra.mods.ModHealthIssue

internal class InstallHealthIssueLabel(private val issue: ModHealthIssue) {
    @Composable
    operator fun RowScope.invoke() {

        // The when is used as a value with no else branch, so every ModHealthAction must be
        // listed. A new action will not compile until it gets a string resource here.
        val labelRes = when (issue.recommendedAction) {
            ModHealthAction.REAPPLY_MISSING -> R.string.nexus_reapply_missing_files
            ModHealthAction.REBUILD_PROFILE -> R.string.nexus_apply_order
            ModHealthAction.ADOPT_OWNERSHIP -> R.string.nexus_adopt_ownership
            ModHealthAction.RESTORE_PREVIOUS -> R.string.nexus_restore_previous_deployment
            ModHealthAction.RECONFIGURE -> R.string.nexus_configure
            ModHealthAction.REVIEW_PLACEMENT -> R.string.nexus_review_placement
        }
        Text(stringResource(labelRes))
    }
}
