package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.DisposableEffectResult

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
