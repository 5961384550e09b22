/*
 * Hands a GOG authorization code and lifecycle scope to PlatformOAuthHandlers and turns its
 * positional callbacks into UI feedback. The first and fourth callbacks do nothing. The second
 * shows any non-null message.
 */
package app.jalmetra.ui.screen.login

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import app.jalmetra.R
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.PlatformOAuthHandlers

internal class UserLoginScreenGogOAuthLauncher(
    private val context: Context,
    private val code: String,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val onPlatformSignedIn: () -> Unit
) {
    suspend fun handle() {
        PlatformOAuthHandlers.handleGogAuthentication(
            context,
            code,
            lifecycleScope,
            { },
            { message ->
                message?.let { SnackbarManager.show(it) }
            },
            { _: Int ->
                val message = context.getString(R.string.gog_login_success_title)
                SnackbarManager.show(message)
                onPlatformSignedIn()
            },
            { },
        )
    }
}
