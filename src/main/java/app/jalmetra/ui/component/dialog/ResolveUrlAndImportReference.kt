/*
 * Turns the dialog's URL import action into a no-argument callback. It captures everything
 * resolveUrlAndImport needs when it is built and forwards it unchanged on every call. The captured
 * values cover Nexus authentication and API access, the loading and progress indicators, and the
 * pending file and collection choices. They also cover the configuration drafts for placement,
 * recipes and FOMOD selections, and the game root directory and Wine prefix. The state holders are
 * the caller's own objects, so values written into them reach the dialog through those same
 * references.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.FomodUserSelection
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModInstallPlan

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.NexusApiClient
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and SnapshotStateList holders are Compose snapshot state, so changes to them
 * can be observed by readers. websiteAuthorizationWaiters is a plain MutableMap keyed by Long, so
 * its changes are not observed that way. libraryItem may be null here, unlike in the plugin-master
 * callback.
 */
internal class ResolveUrlAndImportReference(
    private val context: Context,
    private val scope: CoroutineScope,
    private val nexusAuthState: State<Any?>,
    private val nexusUrl: MutableState<String>,
    private val apiClient: NexusApiClient,
    private val loadingMessage: MutableState<String?>,
    private val progress: MutableFloatState,
    private val importProgress: MutableState<Float?>,
    private val pendingFileSelection: MutableState<PendingFileSelection?>,
    private val pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    private val selectedTab: MutableState<Int>,
    private val nexusAuthenticationUnavailableMessage: String,
    private val nexusAdultContentBlockedMessage: String,
    private val libraryItem: LibraryItem?,
    private val websiteAuthorizationWaiters: MutableMap<Long, CompletableDeferred<Unit>>,
    private val selectedInstall: MutableState<ModInstall?>,
    private val placementChoice: MutableState<String?>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val defaultDraft: RecipeDraft,
    private val configurationDraftLoaded: MutableState<Boolean>,
    private val reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    private val automaticOptionSelections: MutableState<Map<String, String>>,
    private val riskyAutomaticPlanApproved: MutableState<Boolean>,
    private val fomodSelectionDraft: MutableState<FomodUserSelection?>,
    private val automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    private val dao: ModDao,
    private val archiveEntries: MutableState<List<ModArchiveEntry>>,
    private val selectedFomodInstaller: MutableState<FomodInstaller?>,
    private val fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    private val gameRootDir: File,
    private val winePrefix: String
) : () -> Unit {
    // nexusUrl is passed as a holder, so resolveUrlAndImport sees the text at the moment it reads
    // it, not a value frozen when this object was built.
    override fun invoke() {
        // Every argument is passed by name because many parameters share a type. For example, both
        // message parameters and winePrefix are Strings, and loadingMessage and placementChoice
        // are both MutableState<String?>. configurationDraftLoaded and riskyAutomaticPlanApproved
        // are both MutableState<Boolean>. With positional passing, swapping such a pair would
        // still compile.
        resolveUrlAndImport(
            context = context,
            scope = scope,
            nexusAuthState = nexusAuthState,
            nexusUrl = nexusUrl,
            apiClient = apiClient,
            loadingMessage = loadingMessage,
            progress = progress,
            importProgress = importProgress,
            pendingFileSelection = pendingFileSelection,
            pendingCollectionSelection = pendingCollectionSelection,
            selectedTab = selectedTab,
            nexusAuthenticationUnavailableMessage = nexusAuthenticationUnavailableMessage,
            nexusAdultContentBlockedMessage = nexusAdultContentBlockedMessage,
            libraryItem = libraryItem,
            websiteAuthorizationWaiters = websiteAuthorizationWaiters,
            selectedInstall = selectedInstall,
            placementChoice = placementChoice,
            recipeDrafts = recipeDrafts,
            defaultDraft = defaultDraft,
            configurationDraftLoaded = configurationDraftLoaded,
            reviewedPlacementPlan = reviewedPlacementPlan,
            automaticOptionSelections = automaticOptionSelections,
            riskyAutomaticPlanApproved = riskyAutomaticPlanApproved,
            fomodSelectionDraft = fomodSelectionDraft,
            automaticPlacementResult = automaticPlacementResult,
            dao = dao,
            archiveEntries = archiveEntries,
            selectedFomodInstaller = selectedFomodInstaller,
            fomodEnvironment = fomodEnvironment,
            gameRootDir = gameRootDir,
            winePrefix = winePrefix
        )
    }
}
