/*
 * Draws a RingTextButton whose click calls onDismiss directly, with the shared dismiss label as
 * its content; it holds no state of its own.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.Composable
import app.jalmetra.ui.component.RingTextButton

/**
 * Closes the dialog.
 */
class DismissButtonContent(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        RingTextButton(
            onClick = onDismiss,
            content = ComposableSingletonsThemeShareDialog.dismissLabel,
        )
    }
}
