/*
 * Gathers every placement, ownership, progress and message holder that saveAndApply uses into one
 * no-argument callback, so the dialog can trigger the whole save-and-apply step with a plain call.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ResolvedModTargetRoot

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the other dialog actions, activeProfile is non-null here, so this action can only be
 * built once a profile exists. roots is a plain list fixed at construction, and recipeDrafts is
 * the live SnapshotStateList, so its contents are read when the action is invoked.
 */
internal class NexusModsDialogSaveAndApplyAction(
    private val context: Context,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val scope: CoroutineScope,
    private val selectedInstall: MutableState<ModInstall?>,
    private val roots: List<ResolvedModTargetRoot>,
    private val placementChoice: MutableState<String?>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val placementPlanPreview: MutableState<ModInstallPlan?>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val modApplyInProgress: MutableState<Boolean>,
    private val diagnosticsPaused: MutableState<Boolean>,
    private val placementApplyStatusMessage: MutableState<String?>,
    private val loadingMessage: MutableState<String?>,
    private val libraryItem: LibraryItem,
    private val gameRootDir: File,
    private val winePrefix: String?,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val dao: ModDao,
    private val pendingApply: MutableState<PendingProfileApply?>,
    private val activeProfile: ModProfile,
    private val selectedOwnership: MutableState<ModOwnershipManifest?>,
    private val selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    private val placementApplyFailure: MutableState<PlacementApplyFailure?>,
    private val lastPlacementDrafts: MutableState<List<RecipeDraft>?>,
    private val placementNeededInstallIds: MutableState<Set<String>>,
) : () -> Unit {
    // Twenty-six values go by position, and several share a type: placementPlanPreview and
    // reviewedPlacementPlan, selectedOwnership and selectedPreviousOwnership, and the String?
    // holders placementChoice, placementApplyStatusMessage and loadingMessage. The Boolean holders
    // modApplyInProgress, diagnosticsPaused and riskyAutomaticPlanApproved also share a type. Any
    // of these swapped would still compile, so keep this list in step with the saveAndApply
    // signature.
    override fun invoke() = saveAndApply(
        context,
        recipeDrafts,
        scope,
        selectedInstall,
        roots,
        placementChoice,
        automaticPlacementResult,
        placementPlanPreview,
        reviewedPlacementPlan,
        selectedFomodInstaller,
        modApplyInProgress,
        diagnosticsPaused,
        placementApplyStatusMessage,
        loadingMessage,
        libraryItem,
        gameRootDir,
        winePrefix,
        riskyAutomaticPlanApproved,
        dao,
        pendingApply,
        activeProfile,
        selectedOwnership,
        selectedPreviousOwnership,
        placementApplyFailure,
        lastPlacementDrafts,
        placementNeededInstallIds,
    )
}
