/*
 * Hands an Amazon authorization code and lifecycle scope to PlatformOAuthHandlers and turns its
 * positional callbacks into UI feedback. The first and fourth callbacks do nothing. The second
 * shows any message it receives. The third shows a success string and then notifies the caller.
 */
package app.jalmetra.ui.screen.login

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import app.jalmetra.R
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.PlatformOAuthHandlers

internal class UserLoginScreenAmazonOAuthLauncher(
    private val context: Context,
    private val code: String,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val onPlatformSignedIn: () -> Unit
) {
    suspend fun handle() {
        PlatformOAuthHandlers.handleAmazonAuthentication(
            context,
            code,
            lifecycleScope,
            { },
            { message ->
                message?.let { SnackbarManager.show(it) }
            },
            {
                val message = context.getString(R.string.amazon_login_success_title)
                SnackbarManager.show(message)
                // Runs only after SnackbarManager.show returns, so the caller reacts after the
                // success message is handed off.
                onPlatformSignedIn()
            },
            { },
        )
    }
}
