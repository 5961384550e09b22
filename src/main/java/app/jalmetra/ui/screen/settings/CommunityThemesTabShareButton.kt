/*
 * Renders the share-theme button and registers it under uploadFocus, so other code can move focus
 * onto it. A click calls onShareTheme.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import app.jalmetra.ui.component.focusOutline

internal class CommunityThemesTabShareButton(
    private val onShareTheme: () -> Unit,
    private val uploadFocus: FocusRequester,
    private val fieldFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Button(
            onClick = onShareTheme,
            modifier = Modifier
                .focusRequester(uploadFocus)
                .focusProperties {
                    // Pressing up moves to the element holding fieldFocus. Left is cancelled, so
                    // focus cannot leave the button sideways to the left.
                    up = fieldFocus
                    left = FocusRequester.Cancel
                }
                .focusOutline(shape = CircleShape),
            content = shareButtonLabel,
        )
    }
}
