/*
 * Draws the content of the advanced placement toggle label: a small settings icon, a 6.dp gap,
 * then text whose wording depends on whether advanced placement is currently shown.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R

internal class PlacementSectionAdvancedLabelLambda(
    private val showAdvancedPlacementDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Icon(imageVector = Icons.Default.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        // Reading the shared MutableState here ties this composition to it, so changing the flag
        // elsewhere redraws the label; true shows the hide wording and false shows the show
        // wording.
        Text(if (showAdvancedPlacementDelegate.value) stringResource(R.string.nexus_hide_advanced_placement) else stringResource(R.string.nexus_advanced_placement))
    }
}
