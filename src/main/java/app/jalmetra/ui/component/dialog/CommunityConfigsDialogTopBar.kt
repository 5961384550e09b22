/*
 * Builds the centered top app bar with a title, a back icon that dismisses, and a refresh action.
 * It owns no state: the refresh counter and both loading flags belong to the caller and pass
 * unchanged to the action, which reads and writes them.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.api.CommunityConfigService

internal class CommunityConfigsDialogTopBar(
    private val onDismissRequest: () -> Unit,
    private val service: CommunityConfigService,
    private val configRefreshKeyState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = {
                Text(text = stringResource(R.string.community_configs_title))
            },
            navigationIcon = {
                CommunityConfigsDialogDismissIcon(onDismissRequest = onDismissRequest)()
            },
            actions = {
                CommunityConfigsDialogTopBarAction(
                    service = service,
                    configRefreshKeyState = configRefreshKeyState,
                    loadingState = loadingState,
                    loadingMoreState = loadingMoreState,
                )(this)
            },
        )
    }
}
