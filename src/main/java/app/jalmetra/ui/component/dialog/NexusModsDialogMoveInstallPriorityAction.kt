/*
 * Adapts moveInstallPriority to a two-argument callback that takes an install id and a direction.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall

import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

internal class NexusModsDialogMoveInstallPriorityAction(
    private val scope: CoroutineScope,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val installs: State<List<ModInstall>>,
) : (String, Int) -> Unit {
    /**
     * direction is not checked here, so any Int, such as -1 or 1, reaches moveInstallPriority
     * unchanged after the captured values.
     */
    override fun invoke(installId: String, direction: Int) =
        moveInstallPriority(scope, activeProfile, dao, libraryItem, installs, installId, direction)
}
