/*
 * Captures everything retryInstall needs, so the retry action can be handed around as one
 * (ModInstall) -> Unit callback. Most fields are Compose state holders, the shared draft list or
 * the waiter map. They are passed as references, so the callee can read their current values and
 * write new ones back to the screen. The rest are plain values fixed when the object is built: the
 * library item, default draft, game directory, Wine prefix, API client and the two message
 * strings.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.NexusApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Three result launchers cover local sources. One takes an array of type strings and returns a
 * single Uri or null. One takes the same input and returns a list of Uris. The third takes an
 * optional Uri and returns a Uri or null. localImportRetryInstallIdDelegate holds an install id as
 * a nullable string. websiteAuthorizationWaiters maps Long keys to CompletableDeferred<Unit>
 * values. The map is passed as the same mutable instance, so entries the callee adds or removes
 * are seen by every other holder of that map.
 */
internal class RetryInstallReference(
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val scope: CoroutineScope,
    private val loadingMessageDelegate: MutableState<String?>,
    private val progressDelegate: MutableFloatState,
    private val importProgressDelegate: MutableState<Float?>,
    private val selectedInstallDelegate: MutableState<ModInstall?>,
    private val selectedTabDelegate: MutableState<Int>,
    private val placementChoiceDelegate: MutableState<String?>,
    private val recipeDrafts: SnapshotStateList<RecipeDraft>,
    private val defaultDraft: RecipeDraft,
    private val configurationDraftLoadedDelegate: MutableState<Boolean>,
    private val reviewedPlacementPlanDelegate: MutableState<app.jalmetra.mods.ModInstallPlan?>,
    private val automaticOptionSelectionsDelegate: MutableState<Map<String, String>>,
    private val riskyAutomaticPlanApprovedDelegate: MutableState<Boolean>,
    private val fomodSelectionDraftDelegate: MutableState<app.jalmetra.mods.FomodUserSelection?>,
    private val automaticPlacementResultDelegate: MutableState<app.jalmetra.mods.AutomaticPlacementResult?>,
    private val dao: ModDao,
    private val archiveEntriesDelegate: MutableState<List<app.jalmetra.mods.ModArchiveEntry>>,
    private val selectedFomodInstallerDelegate: MutableState<app.jalmetra.mods.FomodInstaller?>,
    private val fomodEnvironmentDelegate: MutableState<app.jalmetra.mods.FomodEnvironmentSnapshot?>,
    private val gameRootDir: File?,
    private val winePrefix: String,
    private val localArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val localFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val localFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val localImportRetryInstallIdDelegate: MutableState<String?>,
    private val nexusAuthStateDelegate: State<app.jalmetra.mods.NexusAuthState>,
    private val websiteAuthorizationWaiters: MutableMap<Long, kotlinx.coroutines.CompletableDeferred<Unit>>,
    private val apiClient: NexusApiClient,
    private val pendingFileSelectionDelegate: MutableState<PendingFileSelection?>,
    private val nexusAuthenticationUnavailableMessage: String,
    private val nexusAdultContentBlockedMessage: String,
) : (ModInstall) -> Unit {
    // Each constructor field is passed on by name together with the install. A new parameter on
    // retryInstall therefore needs a matching field here and a value wherever this class is built.
    // The two Nexus message strings arrive already resolved. They stay as they were at
    // construction even if the same resources would later resolve differently.
    override fun invoke(install: ModInstall) = retryInstall(
        libraryItem = libraryItem,
        context = context,
        scope = scope,
        loadingMessageDelegate = loadingMessageDelegate,
        progressDelegate = progressDelegate,
        importProgressDelegate = importProgressDelegate,
        selectedInstallDelegate = selectedInstallDelegate,
        selectedTabDelegate = selectedTabDelegate,
        placementChoiceDelegate = placementChoiceDelegate,
        recipeDrafts = recipeDrafts,
        defaultDraft = defaultDraft,
        configurationDraftLoadedDelegate = configurationDraftLoadedDelegate,
        reviewedPlacementPlanDelegate = reviewedPlacementPlanDelegate,
        automaticOptionSelectionsDelegate = automaticOptionSelectionsDelegate,
        riskyAutomaticPlanApprovedDelegate = riskyAutomaticPlanApprovedDelegate,
        fomodSelectionDraftDelegate = fomodSelectionDraftDelegate,
        automaticPlacementResultDelegate = automaticPlacementResultDelegate,
        dao = dao,
        archiveEntriesDelegate = archiveEntriesDelegate,
        selectedFomodInstallerDelegate = selectedFomodInstallerDelegate,
        fomodEnvironmentDelegate = fomodEnvironmentDelegate,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        localArchiveLauncher = localArchiveLauncher,
        localFilesLauncher = localFilesLauncher,
        localFolderLauncher = localFolderLauncher,
        localImportRetryInstallIdDelegate = localImportRetryInstallIdDelegate,
        nexusAuthStateDelegate = nexusAuthStateDelegate,
        websiteAuthorizationWaiters = websiteAuthorizationWaiters,
        apiClient = apiClient,
        pendingFileSelectionDelegate = pendingFileSelectionDelegate,
        nexusAuthenticationUnavailableMessage = nexusAuthenticationUnavailableMessage,
        nexusAdultContentBlockedMessage = nexusAdultContentBlockedMessage,
        install = install,
    )
}
