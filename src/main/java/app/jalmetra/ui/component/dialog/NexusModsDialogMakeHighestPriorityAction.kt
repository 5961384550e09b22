/*
 * Turns makeInstallHighestPriority into a callback that takes only the id of the install to move.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall

import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

/**
 * activeProfile is captured as nullable and fixed per instance. installs is a State, so it is read
 * at call time rather than at construction.
 */
internal class NexusModsDialogMakeHighestPriorityAction(
    private val scope: CoroutineScope,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val installs: State<List<ModInstall>>,
) : (String) -> Unit {
    override fun invoke(installId: String) = makeInstallHighestPriority(scope, activeProfile, dao, libraryItem, installs, installId)
}
