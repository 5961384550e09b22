/*
 * Wraps the community list builder as a function object over LazyListScope. It holds the sign-in
 * flag, focus requesters, state and callbacks, and each call passes them to themeCommunityList
 * with the receiving scope as the last argument.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.theme.CommunitySort

internal class ThemeCommunityTabLambda4 (
    private val signedIn: Boolean,
    private val onShareTheme: () -> Unit,
    private val uploadFocus: FocusRequester,
    private val fieldFocus: FocusRequester,
    private val state: CommunityState,
    private val onSortChange: (CommunitySort) -> Unit,
    private val onMineToggle: () -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(it: LazyListScope) {
        themeCommunityList(
            signedIn,
            onShareTheme,
            uploadFocus,
            fieldFocus,
            state,
            onSortChange,
            onMineToggle,
            it,
        )
    }
}
