/*
 * Bundles the screen state that selectInstallForPlacement reads and resets into an object usable
 * as a (ModInstall) -> Unit callback. It carries the same placement holders as
 * RetryInstallReference: recipe drafts, the reviewed plan, automatic selections, FOMOD state,
 * archive entries and the selected tab. It adds a placement status message. It has none of that
 * class's progress, launcher, Nexus client or authorization fields.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * selectedInstallDelegate and selectedTabDelegate are MutableState, so the callee can change the
 * selection and tab directly. recipeDrafts is the live SnapshotStateList, so its edits are seen by
 * everything observing that same list. defaultDraft, libraryItem, gameRootDir and winePrefix are
 * fixed when the object is built.
 */
internal class SelectInstallForPlacementReference(
    private val selectedInstallDelegate: MutableState<ModInstall?>,
    private val placementApplyStatusMessageDelegate: MutableState<String?>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val defaultDraft: RecipeDraft,
    private val scope: CoroutineScope,
    private val configurationDraftLoadedDelegate: MutableState<Boolean>,
    private val reviewedPlacementPlanDelegate: MutableState<app.jalmetra.mods.ModInstallPlan?>,
    private val automaticOptionSelectionsDelegate: MutableState<Map<String, String>>,
    private val riskyAutomaticPlanApprovedDelegate: MutableState<Boolean>,
    private val fomodSelectionDraftDelegate: MutableState<app.jalmetra.mods.FomodUserSelection?>,
    private val automaticPlacementResultDelegate: MutableState<app.jalmetra.mods.AutomaticPlacementResult?>,
    private val dao: ModDao,
    private val context: Context,
    private val placementChoiceDelegate: MutableState<String?>,
    private val libraryItem: LibraryItem,
    private val archiveEntriesDelegate: MutableState<List<app.jalmetra.mods.ModArchiveEntry>>,
    private val selectedFomodInstallerDelegate: MutableState<app.jalmetra.mods.FomodInstaller?>,
    private val fomodEnvironmentDelegate: MutableState<app.jalmetra.mods.FomodEnvironmentSnapshot?>,
    private val gameRootDir: File?,
    private val winePrefix: String,
    private val selectedTabDelegate: MutableState<Int>,
) : (ModInstall) -> Unit {
    /**
     * The argument order here differs from the constructor's, but every argument is named.
     * Reordering either side therefore cannot swap the many same-typed MutableState fields.
     */
    override fun invoke(install: ModInstall) = selectInstallForPlacement(
        selectedInstallDelegate = selectedInstallDelegate,
        placementApplyStatusMessageDelegate = placementApplyStatusMessageDelegate,
        recipeDrafts = recipeDrafts,
        defaultDraft = defaultDraft,
        scope = scope,
        configurationDraftLoadedDelegate = configurationDraftLoadedDelegate,
        reviewedPlacementPlanDelegate = reviewedPlacementPlanDelegate,
        automaticOptionSelectionsDelegate = automaticOptionSelectionsDelegate,
        riskyAutomaticPlanApprovedDelegate = riskyAutomaticPlanApprovedDelegate,
        fomodSelectionDraftDelegate = fomodSelectionDraftDelegate,
        automaticPlacementResultDelegate = automaticPlacementResultDelegate,
        dao = dao,
        context = context,
        placementChoiceDelegate = placementChoiceDelegate,
        libraryItem = libraryItem,
        archiveEntriesDelegate = archiveEntriesDelegate,
        selectedFomodInstallerDelegate = selectedFomodInstallerDelegate,
        fomodEnvironmentDelegate = fomodEnvironmentDelegate,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        selectedTabDelegate = selectedTabDelegate,
        install = install,
    )
}
