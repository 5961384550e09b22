/*
 * Draws a close icon button that runs the dismiss callback on click and carries a focus requester,
 * so the caller can move focus onto it.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton

internal class CloseButtonContent(
    private val dismiss: () -> Unit,
    private val closeFocus: FocusRequester,
) {
    @Composable
    operator fun invoke() {
        // The caller can only use closeFocus to request focus once this button is in composition.
        RingIconButton(
            onClick = dismiss,
            modifier = Modifier.focusRequester(closeFocus),
            content = { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close)) },
        )
    }
}
