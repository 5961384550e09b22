package app.jalmetra.ui.component.dialog

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember

import app.jalmetra.ui.util.LocalSnackbarHostController
import app.jalmetra.ui.util.SnackbarHostController

/**
 * On dispose, removes only this owner from the shared controller.
 */
private class SnackbarOwnerDisposer(
                private val controller: SnackbarHostController,
                private val owner: Any,
            ) : DisposableEffectResult {
                override fun dispose() {
                    controller.unregister(owner)
                }
            }

/**
 * The snackbar host of a dialog that covers the main screen, for the dialog's layout: while the
 * dialog is shown, [app.jalmetra.ui.util.SnackbarManager]'s messages show on it, over the dialog.
 */
@Composable
internal fun rememberDialogSnackbarHost(): SnackbarHostState {
    val host = remember { SnackbarHostState() }
    val controller = LocalSnackbarHostController.current
    DisposableEffect(controller, host) {
        controller.register(host, host)
        SnackbarOwnerDisposer(controller, host)
    }
    // A message still on this host when the dialog leaves ends with it, so that the messages
    // after it reach the host beneath.
    DisposableEffect(host) {
        onDispose { host.currentSnackbarData?.dismiss() }
    }
    return host
}
