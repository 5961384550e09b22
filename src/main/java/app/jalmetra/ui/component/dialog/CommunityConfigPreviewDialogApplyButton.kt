/*
 * Renders the Apply ring button for the community config preview; a press packs both toggle states
 * into CommunityConfigApplyOptions and passes them to onApply.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.RingButton

internal class CommunityConfigPreviewDialogApplyButton(
    private val onApply: (CommunityConfigApplyOptions) -> Unit,
    private val applyLaunchArgumentsState: MutableState<Boolean>,
    private val applyEnvironmentVariablesState: MutableState<Boolean>,
    private val canApply: Boolean,
) {
    @Composable
    operator fun invoke() {
        RingButton(
            onClick = {
                onApply(
                    CommunityConfigApplyOptions(
                        applyLaunchArgumentsState.value,
                        applyEnvironmentVariablesState.value,
                    ),
                )
            },
            enabled = canApply,
        ) {
            Text(text = stringResource(R.string.main_apply))
        }
    }
}
