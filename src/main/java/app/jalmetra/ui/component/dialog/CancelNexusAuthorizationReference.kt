/*
 * Wraps a coroutine scope and the shared in-progress flag into a no-argument callback that cancels
 * Nexus authorization.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CancelNexusAuthorizationReference(
    private val scope: CoroutineScope,
    private val nexusAuthActionInProgress: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same flag holder, not a copy of its value.
        cancelNexusAuthorization(
            scope = scope,
            nexusAuthActionInProgress = nexusAuthActionInProgress
        )
    }
}
