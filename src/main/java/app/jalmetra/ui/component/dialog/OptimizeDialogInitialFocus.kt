/*
 * Once loaded, focuses the active profile's goal field, or firstFocus when there is no state or
 * active profile.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.optimize.OptimizeLocalState
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.ui.component.requestFocusAfterLayout

internal suspend fun optimizeDialogInitialFocus(
    loaded: Boolean,
    state: OptimizeLocalState?,
    firstFocus: FocusRequester,
    goalFocus: Map<OptimizeProfile, FocusRequester>,
) {
    if (!loaded) return
    // getValue throws if the active profile has no requester, so goalFocus must cover every
    // profile that can be active.
    val first = state?.activeProfile?.let(goalFocus::getValue) ?: firstFocus
    first.requestFocusAfterLayout()
}
