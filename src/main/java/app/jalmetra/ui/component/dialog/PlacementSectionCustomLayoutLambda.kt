/*
 * Lays out the placement section's action buttons inside a BoxWithConstraints and picks either a
 * full-width vertical stack or a single row based on the available width. In both layouts, an
 * add-draft button appears only when the custom placement choice is selected. It is followed by an
 * apply button that calls the save-and-apply callback. All data and callbacks come from the
 * constructor, so this class holds no state of its own.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.theme.PluviaTheme

internal class PlacementSectionCustomLayoutLambda(
    private val placementChoice: PlacementChoice,
    private val onAddDraft: () -> Unit,
    private val roots: List<app.jalmetra.mods.GenericOptionChoice>,
    private val destinationsValid: Boolean,
    private val applyBlocked: Boolean,
    private val onSaveAndApply: () -> Unit,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        // Stack the buttons vertically when there is not enough width for a row
        val narrow = boxScope.maxWidth < 420.dp
        // For example, a maxWidth of 400.dp takes the column branch, while exactly 420.dp is not
        // below the limit and uses the row.
        if (narrow) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (placementChoice == PlacementChoice.CUSTOM) {
                    ThemedOutlinedButton(colors = PluviaTheme.outlinedButtonColors(), onClick = onAddDraft, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.nexus_add_placement_draft))
                    }
                }
                // Apply is enabled only when there is at least one root choice, the destinations
                // are valid and nothing blocks applying. An empty roots list disables it whatever
                // the other two flags say.
                RingButton(
                    enabled = roots.isNotEmpty() && destinationsValid && !applyBlocked,
                    onClick = onSaveAndApply,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.apply)) }
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (placementChoice == PlacementChoice.CUSTOM) {
                    ThemedOutlinedButton(colors = PluviaTheme.outlinedButtonColors(), onClick = onAddDraft) { Text(stringResource(R.string.nexus_add_placement_draft)) }
                }
                // Uses the same enablement rule as the narrow layout, but here both buttons keep
                // their natural width instead of filling the row.
                RingButton(
                    enabled = roots.isNotEmpty() && destinationsValid && !applyBlocked,
                    onClick = onSaveAndApply,
                ) { Text(stringResource(R.string.apply)) }
            }
        }
    }
}
