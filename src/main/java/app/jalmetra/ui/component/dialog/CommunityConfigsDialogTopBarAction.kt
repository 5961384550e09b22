/*
 * Refresh action for the community configs top bar: a click clears the service's config cache and
 * bumps the shared refresh counter, and the button is disabled while either loading flag is set.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.ui.component.RingIconButton

internal class CommunityConfigsDialogTopBarAction(
    private val service: CommunityConfigService,
    private val configRefreshKeyState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        RingIconButton(
            onClick = {
                service.clearConfigCache()
                configRefreshKeyState.intValue += 1
            },
            enabled = !loadingState.value && !loadingMoreState.value,
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = stringResource(R.string.refresh),
            )
        }
    }
}
