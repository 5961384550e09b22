/*
 * Holds one fixed set of dialog arguments and replays them into communityConfigsDialogRestart on
 * every call, adding the Composer and flag integer supplied by the caller; nothing captured
 * changes after construction.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.jalmetra.api.CommunityConfigService

/**
 * Restart lambda that re-invokes the dialog composable with its captured arguments.
 */
internal class CommunityConfigsDialogKtExternalSyntheticLambda0(
    private val enabled: Boolean,
    private val text: String,
    private val text2: String,
    private val text3: String,
    private val onAction: () -> Unit,
    private val content: @Composable (Modifier) -> Unit,
    private val hardwareScope: CommunityHardwareScope,
    private val available: Boolean,
    private val service: CommunityConfigService,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // The arguments must follow communityConfigsDialogRestart's parameter order exactly; the
        // three Strings and the two Booleans share types, so swapping any of them would still
        // compile.
        communityConfigsDialogRestart(
            enabled,
            text,
            text2,
            text3,
            onAction,
            content,
            hardwareScope,
            available,
            service,
            changedFlags,
            defaultFlags,
            composer,
            flags,
        )
    }
}
