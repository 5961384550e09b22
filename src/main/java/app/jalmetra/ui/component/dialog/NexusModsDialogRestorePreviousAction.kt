/*
 * Collects the many state holders that restorePreviousDeployment reads and writes, so a caller
 * passes only the id of the owning install.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest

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
 * Three fields share the type MutableState<Boolean> and two share
 * MutableState<ModOwnershipManifest?>. Swapping any such pair still compiles but routes writes to
 * the wrong flag or manifest.
 */
internal class NexusModsDialogRestorePreviousAction(
    private val scope: CoroutineScope,
    private val installs: State<List<ModInstall>>,
    private val modApplyInProgress: MutableState<Boolean>,
    private val profileApplyInProgress: MutableState<Boolean>,
    private val context: Context,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val gameRootDir: File,
    private val winePrefix: String?,
    private val diagnosticsPaused: MutableState<Boolean>,
    private val loadingMessage: MutableState<String?>,
    private val selectedInstall: MutableState<ModInstall?>,
    private val selectedOwnership: MutableState<ModOwnershipManifest?>,
    private val selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val healthReport: MutableState<ModHealthReport?>,
) : (String) -> Unit {
    /**
     * All eighteen values go by position in the callee's parameter order, and its result must be
     * Unit to satisfy the (String) -> Unit override. installs is a State read at call time, while
     * activeProfile, gameRootDir and winePrefix keep the values they had when the instance was
     * built.
     */
    override fun invoke(ownerInstallId: String) = restorePreviousDeployment(
        scope,
        installs,
        modApplyInProgress,
        profileApplyInProgress,
        context,
        activeProfile,
        dao,
        libraryItem,
        gameRootDir,
        winePrefix,
        diagnosticsPaused,
        loadingMessage,
        selectedInstall,
        selectedOwnership,
        selectedPreviousOwnership,
        reviewedPlacementPlan,
        healthReport,
        ownerInstallId,
    )
}
