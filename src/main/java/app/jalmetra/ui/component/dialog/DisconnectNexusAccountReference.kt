/*
 * Wraps what disconnectNexusAccount needs into a no-argument callback, so a caller can trigger
 * disconnection with no arguments while the scope, context and dialog state stay bound.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the connect and cancel callbacks, this one also holds the pending file and collection
 * selection holders, so disconnecting receives both alongside the in-progress flag.
 */
internal class DisconnectNexusAccountReference(
    private val scope: CoroutineScope,
    private val nexusAuthActionInProgress: MutableState<Boolean>,
    private val context: Context,
    private val pendingFileSelection: MutableState<PendingFileSelection?>,
    private val pendingCollectionSelection: MutableState<PendingCollectionSelection?>
) : () -> Unit {
    override fun invoke() {
        disconnectNexusAccount(
            scope = scope,
            nexusAuthActionInProgress = nexusAuthActionInProgress,
            context = context,
            pendingFileSelection = pendingFileSelection,
            pendingCollectionSelection = pendingCollectionSelection
        )
    }
}
