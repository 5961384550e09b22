/*
 * Wraps what connectNexusAccount needs into a no-argument callback, so a caller can trigger the
 * connection without holding the scope, context or authorization state itself.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * The in-progress flag is mutable, but nexusAuthState is only a read-only State of an untyped
 * value.
 */
internal class ConnectNexusAccountReference(
    private val scope: CoroutineScope,
    private val nexusAuthActionInProgress: MutableState<Boolean>,
    private val context: Context,
    private val nexusAuthState: State<Any?>
) : () -> Unit {
    override fun invoke() {
        connectNexusAccount(
            scope = scope,
            nexusAuthActionInProgress = nexusAuthActionInProgress,
            context = context,
            nexusAuthState = nexusAuthState
        )
    }
}
