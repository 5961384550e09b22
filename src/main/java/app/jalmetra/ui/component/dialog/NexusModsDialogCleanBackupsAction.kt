/*
 * Packages the scope, context, library item and the two storage state holders into a no-argument
 * callback that runs cleanRedundantBackups.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModStorageBreakdown

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import kotlinx.coroutines.CoroutineScope

internal class NexusModsDialogCleanBackupsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val libraryItem: LibraryItem,
    private val storageLoading: MutableState<Boolean>,
    private val storageBreakdown: MutableState<ModStorageBreakdown?>,
) : () -> Unit {
    /**
     * Both holders are passed as objects rather than values, so the callee can write to either of
     * them.
     */
    override fun invoke() = cleanRedundantBackups(scope, context, libraryItem, storageLoading, storageBreakdown)
}
