/*
 * Builds the content of the button that starts plan generation. While generatingPlan is true it
 * shows a small progress spinner, a gap and the building-plan label; otherwise it shows only the
 * use-choices label.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.theme.PluviaTheme

@Composable
internal fun fomodGeneratingButtonContent(
    generatingPlan: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    if (generatingPlan.value) {
        // Reading generatingPlan.value inside the lambda makes the row recompose once
        // generateFomodPlan resets the flag to false in its finally block.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = PluviaTheme.progressColor,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.size(8.dp))
        Text(stringResource(R.string.nexus_building_install_plan))
    } else {
        Text(stringResource(R.string.nexus_fomod_use_choices))
    }
}
