/*
 * Binds the dialog's state holders and game context once, so a caller supplies only an owner
 * install id to run adoptInstallOwnership.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModHealthReport
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * installs is held as a State rather than a list, so each call reads the list as it stands then.
 * activeProfile, gameRootDir and winePrefix stay fixed from the moment the instance is built.
 */
internal class NexusModsDialogAdoptOwnershipAction(
    private val scope: CoroutineScope,
    private val installs: State<List<ModInstall>>,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val gameRootDir: File,
    private val winePrefix: String?,
    private val healthLoading: MutableState<Boolean>,
    private val healthReport: MutableState<ModHealthReport?>,
) : (String) -> Unit {
    override fun invoke(ownerInstallId: String) = adoptInstallOwnership(
        scope,
        installs,
        activeProfile,
        dao,
        libraryItem,
        context,
        gameRootDir,
        winePrefix,
        healthLoading,
        healthReport,
        ownerInstallId,
    )
}
