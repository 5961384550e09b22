/*
 * Draws the back-arrow ring icon button that closes the community configs dialog through
 * onDismissRequest.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen

internal class CommunityConfigsDialogDismissIcon(private val onDismissRequest: () -> Unit) {
    @Composable
    operator fun invoke() {
        RingIconButton(
            onClick = onDismissRequest,
            modifier = Modifier.focusOnOpen(),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }
    }
}
