/*
 * Renders a confirmation row that lets the user approve a risky automatic plan, with a checkbox
 * beside a title and a description in the error-container text colour. The approved flag and its
 * change callback both come from the caller. The row keeps no state of its own and only reports
 * the requested new value, which the caller must feed back in for the checkbox to change.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.ringClickable

internal class PlacementSectionRiskyApprovalLambda(
    private val onRiskyAutomaticPlanApprovalChange: (Boolean) -> Unit,
    private val riskyAutomaticPlanApproved: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Clicking anywhere on the row toggles the approval
        val onRisky = remember(onRiskyAutomaticPlanApprovalChange, riskyAutomaticPlanApproved) {
            { onRiskyAutomaticPlanApprovalChange(!riskyAutomaticPlanApproved) }
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .ringClickable(shape = RoundedCornerShape(8.dp), onClick = onRisky)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The checkbox passes its own toggled value straight to the callback, which matches
            // what a click on the row sends.
            Checkbox(checked = riskyAutomaticPlanApproved, onCheckedChange = onRiskyAutomaticPlanApprovalChange)
            Column {
                Text(stringResource(R.string.nexus_confirm_risky_game_root_files), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onErrorContainer)
                Text(stringResource(R.string.nexus_confirm_risky_game_root_files_description), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
    }
}
