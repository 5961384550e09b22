package app.jalmetra.ui.component.dialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallSource
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementContext
import app.jalmetra.mods.AutomaticPlacementPlanner
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.DuplicateLocalModContentException
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.FomodUserSelection
import app.jalmetra.mods.LocalModImportRequest
import app.jalmetra.mods.LocalModImporter
import app.jalmetra.mods.LocalModSourceSelection
import app.jalmetra.mods.LocalModSourceType
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModDeploymentCoordinator
import app.jalmetra.mods.ModDownloadRegistry
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModTargetResolver
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusApiErrorReason
import app.jalmetra.mods.NexusApiException
import app.jalmetra.mods.NexusAuthManager
import app.jalmetra.mods.NexusCollectionFile
import app.jalmetra.mods.NexusDownloadLinkInbox
import app.jalmetra.mods.NexusLinks
import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.NexusUserInfo
import app.jalmetra.mods.PendingNexusWebsiteDownload
import app.jalmetra.mods.checkLocalImportStorage
import app.jalmetra.service.NexusModImportService
import app.jalmetra.ui.util.SnackbarManager
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Per game, what the local pickers found and the install a local retry imports into. */
internal object LocalModImportSelections {
    private val pending = mutableStateMapOf<String, MutableState<PendingLocalModImport?>>()
    private val retry = mutableStateMapOf<String, MutableState<String?>>()

    fun pendingState(appId: String): MutableState<PendingLocalModImport?> = pending.getOrPut(appId) { mutableStateOf(null) }

    fun retryState(appId: String): MutableState<String?> = retry.getOrPut(appId) { mutableStateOf(null) }
}

/** Per game, whether its collection import queue is paused or was canceled. */
internal object CollectionImportControls {
    private val paused = mutableStateMapOf<String, Boolean>()
    private val canceled = mutableStateMapOf<String, Boolean>()

    fun isPaused(appId: String) = paused[appId] == true

    fun setPaused(appId: String, value: Boolean) {
        paused[appId] = value
    }

    fun cancel(appId: String) {
        canceled[appId] = true
        paused[appId] = false
        ModDownloadRegistry.observeDownloads().value.values.filter { it.appId == appId }.forEach { ModDownloadRegistry.cancel(it.installId) }
    }

    fun takeCanceled(appId: String) = canceled.remove(appId) == true
}

private fun show(context: Context, resId: Int, vararg args: Any) = SnackbarManager.show(context.getString(resId, *args))

private fun openInBrowser(context: Context, url: String): Boolean = runCatching {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}.isSuccess

/** Closes the dialog, unless a collection import runs: that has to be canceled first. */
fun requestDialogDismiss(context: Context, onDismissRequest: () -> Unit, collectionImportRunning: MutableState<Boolean>) {
    if (collectionImportRunning.value) show(context, R.string.nexus_wait_for_collection) else onDismissRequest()
}

/** Opens the Nexus Mods sign-in in the browser; its answer comes back through the link receiver. */
fun connectNexusAccount(scope: CoroutineScope, nexusAuthActionInProgress: MutableState<Boolean>, context: Context, nexusAuthState: State<Any?>) {
    if (nexusAuthActionInProgress.value) return
    nexusAuthActionInProgress.value = true
    if (!openInBrowser(context, NexusAuthManager.startAuthorization(context).toString())) {
        NexusAuthManager.cancelAuthorization()
        show(context, R.string.nexus_browser_unavailable)
    }
    nexusAuthActionInProgress.value = false
}

internal fun disconnectNexusAccount(
    scope: CoroutineScope,
    nexusAuthActionInProgress: MutableState<Boolean>,
    context: Context,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
) {
    scope.launch {
        nexusAuthActionInProgress.value = true
        NexusAuthManager.disconnect(context)
        pendingFileSelection.value = null
        pendingCollectionSelection.value = null
        nexusAuthActionInProgress.value = false
    }
}

fun cancelNexusAuthorization(scope: CoroutineScope, nexusAuthActionInProgress: MutableState<Boolean>) {
    NexusAuthManager.cancelAuthorization()
    nexusAuthActionInProgress.value = false
}

/** Downloads [file] of the mod and imports it, with its progress in the dialog's states. */
internal suspend fun importNexusFile(
    context: Context,
    apiClient: NexusApiClient,
    appId: String,
    reference: NexusModReference,
    modInfo: NexusModInfo,
    file: NexusModFile,
    loadingMessage: MutableState<String?>,
    progress: MutableFloatState,
    importProgress: MutableState<Float?>,
): ModInstall {
    loadingMessage.value = context.getString(R.string.nexus_importing, modInfo.name)
    val premium = runCatching { importFileUser(apiClient).invoke().isPremium }.getOrNull()
    return NexusModImportService.importFile(context, apiClient, appId, reference, modInfo, file, premium) { step ->
        progress.floatValue = step.progress ?: 0f
        importProgress.value = step.progress
    }
}

/** The user-facing message of a failed Nexus request. */
private fun nexusErrorMessage(context: Context, error: Exception, authenticationMessage: String, adultMessage: String): String =
    when ((error as? NexusApiException)?.reason) {
        NexusApiErrorReason.AUTHENTICATION -> authenticationMessage
        NexusApiErrorReason.ADULT_CONTENT_BLOCKED -> adultMessage
        NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_EXPIRED, NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_INVALID -> context.getString(R.string.nexus_link_expired)
        else -> error.message ?: context.getString(R.string.local_mod_import_failed)
    }

/**
 * Imports what a pasted Nexus Mods address names: a collection (its mods are resolved and offered
 * for selection), or a mod's file (imported and opened for placement; with several files, they
 * are offered for selection). A free account is sent to the file's page for a download key.
 */
internal fun resolveUrlAndImport(
    context: Context,
    scope: CoroutineScope,
    nexusAuthState: State<Any?>,
    nexusUrl: MutableState<String>,
    apiClient: NexusApiClient,
    loadingMessage: MutableState<String?>,
    progress: MutableFloatState,
    importProgress: MutableState<Float?>,
    pendingFileSelection: MutableState<PendingFileSelection?>,
    pendingCollectionSelection: MutableState<PendingCollectionSelection?>,
    selectedTab: MutableState<Int>,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    libraryItem: LibraryItem?,
    websiteAuthorizationWaiters: MutableMap<Long, CompletableDeferred<Unit>>,
    selectedInstall: MutableState<ModInstall?>,
    placementChoice: MutableState<String?>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    configurationDraftLoaded: MutableState<Boolean>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    automaticOptionSelections: MutableState<Map<String, String>>,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
    fomodSelectionDraft: MutableState<FomodUserSelection?>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    dao: ModDao,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    fomodEnvironment: MutableState<FomodEnvironmentSnapshot?>,
    gameRootDir: File,
    winePrefix: String,
) {
    val item = libraryItem ?: return
    val url = nexusUrl.value.trim()
    val collection = NexusLinks.parseCollection(url)
    val mod = NexusLinks.parseMod(url)
    if (collection == null && mod == null) {
        show(context, R.string.nexus_url_invalid)
        return
    }
    val select: (ModInstall) -> Unit = { install ->
        selectInstallForPlacement(
            selectedInstallDelegate = selectedInstall, placementApplyStatusMessageDelegate = mutableStateOf(null), recipeDrafts = recipeDrafts,
            defaultDraft = defaultDraft, scope = scope, configurationDraftLoadedDelegate = configurationDraftLoaded,
            reviewedPlacementPlanDelegate = reviewedPlacementPlan, automaticOptionSelectionsDelegate = automaticOptionSelections,
            riskyAutomaticPlanApprovedDelegate = riskyAutomaticPlanApproved, fomodSelectionDraftDelegate = fomodSelectionDraft,
            automaticPlacementResultDelegate = automaticPlacementResult, dao = dao, context = context, placementChoiceDelegate = placementChoice,
            libraryItem = item, archiveEntriesDelegate = archiveEntries, selectedFomodInstallerDelegate = selectedFomodInstaller,
            fomodEnvironmentDelegate = fomodEnvironment, gameRootDir = gameRootDir, winePrefix = winePrefix, selectedTabDelegate = selectedTab, install = install,
        )
    }
    scope.launch {
        loadingMessage.value = context.getString(R.string.nexus_resolving)
        try {
            if (collection != null) {
                val info = apiClient.getCollection(collection)
                val mods = coroutineScope { resolveCollectionMods(info, Semaphore(4), Ref.IntRef(), context, apiClient, loadingMessage) }
                pendingCollectionSelection.value = PendingCollectionSelection(info, mods)
                selectedTab.value = ManageModsTab.IMPORT.ordinal
                return@launch
            }
            val reference = mod!!
            val info = apiClient.getModInfo(reference.gameDomain, reference.modId)
            val files = apiClient.getModFiles(reference.gameDomain, reference.modId)
            val file = reference.fileId?.let { id -> files.firstOrNull { it.fileId == id } } ?: files.singleOrNull()
            if (file == null) {
                pendingFileSelection.value = PendingFileSelection(reference, info, files)
                return@launch
            }
            try {
                select(importNexusFile(context, apiClient, item.appId, reference, info, file, loadingMessage, progress, importProgress))
            } catch (e: NexusApiException) {
                if (e.reason != NexusApiErrorReason.DOWNLOAD_AUTHORIZATION_REQUIRED) throw e
                // A free account downloads through the website: its "download with manager" link
                // brings the key back to this dialog, which then imports the file.
                val waiter = CompletableDeferred<Unit>()
                websiteAuthorizationWaiters[file.fileId] = waiter
                NexusDownloadLinkInbox.expect(PendingNexusWebsiteDownload(item.appId, reference.copy(fileId = file.fileId), System.currentTimeMillis()))
                if (!openInBrowser(context, NexusLinks.filePage(reference.copy(fileId = file.fileId)))) show(context, R.string.nexus_browser_unavailable)
                loadingMessage.value = context.getString(R.string.nexus_waiting_for_website)
                withTimeoutOrNull(10 * 60_000L) { waiter.await() }
                websiteAuthorizationWaiters.remove(file.fileId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SnackbarManager.show(nexusErrorMessage(context, e, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage))
        } finally {
            loadingMessage.value = null
            progress.floatValue = 0f
            importProgress.value = null
        }
    }
}

/** One collection file looked up on the API; a file that can't be found keeps its error. */
internal suspend fun resolveCollectionMod(context: Context, apiClient: NexusApiClient, file: NexusCollectionFile): PendingCollectionMod = try {
    val info = apiClient.getModInfo(file.gameDomain, file.modId)
    val modFile = apiClient.getModFiles(file.gameDomain, file.modId).firstOrNull { it.fileId == file.fileId }
        ?: NexusModFile(file.fileId, file.fileName, file.fileName, sizeBytes = file.sizeBytes)
    PendingCollectionMod(file, info, modFile)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    PendingCollectionMod(file, null, null, e.message ?: context.getString(R.string.local_mod_import_failed))
}

/**
 * Opens [install] in the placement tab: its stored recipes or saved draft, its files, its FOMOD
 * installer and the automatic placement candidates are loaded for editing.
 */
internal fun selectInstallForPlacement(
    selectedInstallDelegate: MutableState<ModInstall?>,
    placementApplyStatusMessageDelegate: MutableState<String?>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    scope: CoroutineScope,
    configurationDraftLoadedDelegate: MutableState<Boolean>,
    reviewedPlacementPlanDelegate: MutableState<ModInstallPlan?>,
    automaticOptionSelectionsDelegate: MutableState<Map<String, String>>,
    riskyAutomaticPlanApprovedDelegate: MutableState<Boolean>,
    fomodSelectionDraftDelegate: MutableState<FomodUserSelection?>,
    automaticPlacementResultDelegate: MutableState<AutomaticPlacementResult?>,
    dao: ModDao,
    context: Context,
    placementChoiceDelegate: MutableState<String?>,
    libraryItem: LibraryItem,
    archiveEntriesDelegate: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstallerDelegate: MutableState<FomodInstaller?>,
    fomodEnvironmentDelegate: MutableState<FomodEnvironmentSnapshot?>,
    gameRootDir: File?,
    winePrefix: String,
    selectedTabDelegate: MutableState<Int>,
    install: ModInstall,
) {
    selectedInstallDelegate.value = install
    placementApplyStatusMessageDelegate.value = null
    recipeDrafts.clear()
    configurationDraftLoadedDelegate.value = false
    reviewedPlacementPlanDelegate.value = null
    automaticOptionSelectionsDelegate.value = emptyMap()
    riskyAutomaticPlanApprovedDelegate.value = false
    fomodSelectionDraftDelegate.value = null
    automaticPlacementResultDelegate.value = null
    archiveEntriesDelegate.value = emptyList()
    selectedFomodInstallerDelegate.value = null
    fomodEnvironmentDelegate.value = null
    selectedTabDelegate.value = ManageModsTab.PLACEMENT.ordinal
    scope.launch {
        val (recipes, draft) = loadRecipes(dao, install, context)
        val (entries, installer, environment) = loadRefreshEntries(install, libraryItem, gameRootDir ?: File(""), winePrefix)
        archiveEntriesDelegate.value = entries
        selectedFomodInstallerDelegate.value = installer
        fomodEnvironmentDelegate.value = environment
        when {
            draft != null -> {
                recipeDrafts += draft.recipes.map { it.toRecipe(install.installId).toDraft() }
                placementChoiceDelegate.value = draft.placementChoice
                automaticOptionSelectionsDelegate.value = draft.automaticOptions.mapValues { it.value.toString() }
                riskyAutomaticPlanApprovedDelegate.value = draft.riskyTargetsApproved
                fomodSelectionDraftDelegate.value = FomodUserSelection(
                    draft.fomodSelections.mapValues { (_, value) -> (value as? Collection<*>)?.map { it.toString() }?.toSet().orEmpty() },
                )
            }
            recipes.isNotEmpty() -> {
                recipeDrafts += recipes.map { it.toDraft() }
                placementChoiceDelegate.value = PlacementChoice.CUSTOM.name
            }
            else -> placementChoiceDelegate.value = (if (installer != null) PlacementChoice.FOMOD else PlacementChoice.AUTOMATIC).name
        }
        if (recipeDrafts.isEmpty()) recipeDrafts += defaultDraft
        val topFolders = gameRootDir?.listFiles().orEmpty().map { it.name }.toSet()
        automaticPlacementResultDelegate.value = planAutomaticPlacement(
            libraryItem, archiveEntriesDelegate, automaticOptionSelectionsDelegate,
            mutableStateOf(AutomaticPlacementContext(defaultDraft.targetRoot, defaultDraft.targetRelativePath, false, topFolders)),
            riskyAutomaticPlanApprovedDelegate,
        )
        configurationDraftLoadedDelegate.value = true
    }
}

/**
 * Tries a failed or stopped import again: a Nexus file is downloaded again, a local import whose
 * copy finished goes on from it, and any other local import asks for its files again through
 * the picker of its kind.
 */
internal fun retryInstall(
    libraryItem: LibraryItem,
    context: Context,
    scope: CoroutineScope,
    loadingMessageDelegate: MutableState<String?>,
    progressDelegate: MutableFloatState,
    importProgressDelegate: MutableState<Float?>,
    selectedInstallDelegate: MutableState<ModInstall?>,
    selectedTabDelegate: MutableState<Int>,
    placementChoiceDelegate: MutableState<String?>,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    defaultDraft: RecipeDraft,
    configurationDraftLoadedDelegate: MutableState<Boolean>,
    reviewedPlacementPlanDelegate: MutableState<ModInstallPlan?>,
    automaticOptionSelectionsDelegate: MutableState<Map<String, String>>,
    riskyAutomaticPlanApprovedDelegate: MutableState<Boolean>,
    fomodSelectionDraftDelegate: MutableState<FomodUserSelection?>,
    automaticPlacementResultDelegate: MutableState<AutomaticPlacementResult?>,
    dao: ModDao,
    archiveEntriesDelegate: MutableState<List<ModArchiveEntry>>,
    selectedFomodInstallerDelegate: MutableState<FomodInstaller?>,
    fomodEnvironmentDelegate: MutableState<FomodEnvironmentSnapshot?>,
    gameRootDir: File?,
    winePrefix: String,
    localArchiveLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    localFilesLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    localFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    localImportRetryInstallIdDelegate: MutableState<String?>,
    nexusAuthStateDelegate: State<app.jalmetra.mods.NexusAuthState>,
    websiteAuthorizationWaiters: MutableMap<Long, CompletableDeferred<Unit>>,
    apiClient: NexusApiClient,
    pendingFileSelectionDelegate: MutableState<PendingFileSelection?>,
    nexusAuthenticationUnavailableMessage: String,
    nexusAdultContentBlockedMessage: String,
    install: ModInstall,
) {
    val select: (ModInstall) -> Unit = { imported ->
        selectInstallForPlacement(
            selectedInstallDelegate, mutableStateOf(null), recipeDrafts, defaultDraft, scope, configurationDraftLoadedDelegate,
            reviewedPlacementPlanDelegate, automaticOptionSelectionsDelegate, riskyAutomaticPlanApprovedDelegate, fomodSelectionDraftDelegate,
            automaticPlacementResultDelegate, dao, context, placementChoiceDelegate, libraryItem, archiveEntriesDelegate,
            selectedFomodInstallerDelegate, fomodEnvironmentDelegate, gameRootDir, winePrefix, selectedTabDelegate, imported,
        )
    }
    if (install.source == ModInstallSource.NEXUS.name) {
        val reference = NexusModReference(install.nexusGameDomain.orEmpty(), install.nexusModId ?: 0, install.nexusFileId)
        scope.launch {
            try {
                val info = apiClient.getModInfo(reference.gameDomain, reference.modId)
                val file = apiClient.getModFiles(reference.gameDomain, reference.modId).firstOrNull { it.fileId == reference.fileId }
                if (file == null) {
                    pendingFileSelectionDelegate.value = PendingFileSelection(reference, info, apiClient.getModFiles(reference.gameDomain, reference.modId))
                } else {
                    select(importNexusFile(context, apiClient, libraryItem.appId, reference, info, file, loadingMessageDelegate, progressDelegate, importProgressDelegate))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarManager.show(nexusErrorMessage(context, e, nexusAuthenticationUnavailableMessage, nexusAdultContentBlockedMessage))
            } finally {
                loadingMessageDelegate.value = null
                importProgressDelegate.value = null
            }
        }
        return
    }
    val type = LocalModSourceType.fromInstallSource(install.source) ?: return
    if (canResumeStagedContent(context, install)) {
        scope.launch {
            loadingMessageDelegate.value = context.getString(R.string.nexus_importing, install.modName)
            try {
                val request = LocalModImportRequest(install.installId, install.appId, type, install.modName, install.fileName, install.version, install.sizeBytes)
                select(LocalModImporter.importMod(context, request, emptyList()) { progressDelegate.floatValue = it.progress ?: 0f })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SnackbarManager.show(e.message ?: context.getString(R.string.local_mod_import_failed))
            } finally {
                loadingMessageDelegate.value = null
            }
        }
        return
    }
    localImportRetryInstallIdDelegate.value = install.installId
    when (type) {
        LocalModSourceType.ARCHIVE -> localArchiveLauncher.launch(arrayOf("*/*"))
        LocalModSourceType.FILES -> localFilesLauncher.launch(arrayOf("*/*"))
        LocalModSourceType.FOLDER -> localFolderLauncher.launch(null)
    }
}

/** Makes a picked selection the game's pending local import, with the room it needs. */
private suspend fun preparePendingLocalImport(
    context: Context,
    item: LibraryItem,
    dao: ModDao,
    sizeState: MutableLongState,
    inspect: suspend () -> LocalModSourceSelection,
) {
    val selection = inspect()
    val retryId = LocalModImportSelections.retryState(item.appId).value
    LocalModImportSelections.retryState(item.appId).value = null
    val existing = retryId?.let { dao.getInstall(it) }
    val preflight = checkLocalImportStorage(context, item.appId, selection.type == LocalModSourceType.ARCHIVE, selection.sizeBytes)
    sizeState.longValue = selection.sizeBytes
    LocalModImportSelections.pendingState(item.appId).value = PendingLocalModImport(
        source = selection,
        installId = existing?.installId,
        modName = existing?.modName ?: selection.displayName.substringBeforeLast('.').ifBlank { selection.displayName },
        version = existing?.version.orEmpty(),
        estimatedRequiredBytes = preflight.estimatedRequiredBytes,
        availableBytes = preflight.availableBytes,
    )
}

private fun pickedSelection(
    pickerState: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    sizeState: MutableLongState,
    item: LibraryItem,
    busyState: MutableState<Boolean>,
    dao: ModDao,
    messageState: MutableState<String?>,
    progressState: MutableState<String?>,
    inspect: suspend () -> LocalModSourceSelection,
) {
    pickerState.value = false
    scope.launch {
        busyState.value = true
        messageState.value = null
        progressState.value = context.getString(R.string.nexus_checking_selection)
        try {
            preparePendingLocalImport(context, item, dao, sizeState, inspect)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            messageState.value = e.message ?: context.getString(R.string.local_mod_unreadable)
        } finally {
            busyState.value = false
            progressState.value = null
        }
    }
}

/** The archive picker's answer: the archive is checked and offered for import. */
internal fun handlePickedModFile(
    pickerState: MutableState<Boolean>, context: Context, scope: CoroutineScope, sizeState: MutableLongState, item: LibraryItem,
    busyState: MutableState<Boolean>, dao: ModDao, messageState: MutableState<String?>, progressState: MutableState<String?>, uri: Uri?,
) {
    if (uri == null) {
        pickerState.value = false
        return
    }
    pickedSelection(pickerState, context, scope, sizeState, item, busyState, dao, messageState, progressState) { inspectLocalArchive(context, uri) }
}

/** The files picker's answer: the loose files are checked and offered for import as one mod. */
internal fun handleLoadedModList(
    pickerState: MutableState<Boolean>, context: Context, scope: CoroutineScope, sizeState: MutableLongState, item: LibraryItem,
    busyState: MutableState<Boolean>, dao: ModDao, messageState: MutableState<String?>, progressState: MutableState<String?>, uris: List<Uri>?,
) {
    if (uris.isNullOrEmpty()) {
        pickerState.value = false
        return
    }
    pickedSelection(pickerState, context, scope, sizeState, item, busyState, dao, messageState, progressState) { inspectLocalFiles(context, uris) }
}

/** The folder picker's answer: the picked folder's tree is checked and offered for import. */
internal fun handlePickedImage(
    pickerState: MutableState<Boolean>, context: Context, scope: CoroutineScope, sizeState: MutableLongState, item: LibraryItem,
    busyState: MutableState<Boolean>, dao: ModDao, messageState: MutableState<String?>, progressState: MutableState<String?>, uri: Uri?,
) {
    if (uri == null) {
        pickerState.value = false
        return
    }
    pickedSelection(pickerState, context, scope, sizeState, item, busyState, dao, messageState, progressState) { inspectLocalFolder(context, uri) }
}

/**
 * Imports the pending local selection with the name and version the user gave; its source
 * address, tag and category go into its metadata. With a [draft] it is placed right away.
 */
internal fun runLocalModImport(
    pendingImport: PendingLocalModImport?,
    context: Context,
    scope: CoroutineScope,
    statusState: MutableState<NexusDialogStatus>,
    item: LibraryItem,
    busyState: MutableState<Boolean>,
    progressState: MutableFloatState?,
    errorState: MutableState<String?>,
    warningState: MutableState<String?>,
    previewState: MutableState<AnalyzedLocalModImport?>,
    selectionState: MutableState<Set<String>>,
    logLines: SnapshotStateList<String>,
    draft: RecipeDraft?,
    nameState: MutableState<String>,
    versionState: MutableState<String>,
    urlState: MutableState<String>,
    tagState: MutableState<String>,
    categoryState: MutableState<String?>,
    enabledState: MutableState<Boolean>,
    dao: ModDao,
    doneState: MutableState<Boolean>,
    resultState: MutableState<DeploymentResult?>,
    countState: MutableState<Int?>,
    file: File,
    path: String,
) {
    val pending = pendingImport ?: return
    if (pending.availableBytes < pending.estimatedRequiredBytes) {
        errorState.value = context.getString(R.string.nexus_not_enough_space)
        return
    }
    scope.launch {
        busyState.value = true
        statusState.value = NexusDialogStatus.WORKING
        errorState.value = null
        warningState.value = null
        doneState.value = false
        logLines.clear()
        val request = LocalModImportRequest(
            pending.installId ?: UUID.randomUUID().toString(), item.appId, pending.source.type,
            nameState.value.ifBlank { pending.modName }, pending.source.displayName, versionState.value, pending.source.sizeBytes,
        )
        try {
            var lastStep = ""
            var install = LocalModImporter.importMod(context, request, pending.source.uris) { step ->
                progressState?.floatValue = step.progress ?: 0f
                if (step.status != lastStep) logLines += localizedImportStatus(context, step.status).also { lastStep = step.status }
            }
            val metadata = JSONObject(install.metadataJson.ifBlank { "{}" })
                .put("sourceUrl", urlState.value).put("tag", tagState.value).put("category", categoryState.value.orEmpty())
            install = install.copy(enabled = enabledState.value, metadataJson = metadata.toString())
            dao.upsertInstall(install)
            val entries = NexusModManager.archiveEntries(install)
            previewState.value = AnalyzedLocalModImport(install, entries)
            selectionState.value = entries.filterNot { it.directory }.map { it.path }.toSet()
            countState.value = selectionState.value.size
            if (draft != null && enabledState.value) {
                val recipes = listOf(draft.toRecipe(install.installId))
                dao.replaceRecipes(install.installId, recipes)
                val profile = ModProfileManager.ensureActiveProfile(dao, item.appId)
                val priority = ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install)).first().priority
                val result = ModDeploymentCoordinator.withGameLock(item.appId) {
                    NexusModManager.applyInstall(context, install, recipes, file, path, draft.mode == "OVERWRITE_COPY", profile.profileId, priority, null)
                }
                resultState.value = DeploymentResult(install.installId, result.created, result.errors)
            }
            LocalModImportSelections.pendingState(item.appId).value = null
            statusState.value = NexusDialogStatus.DONE
            doneState.value = true
        } catch (e: DuplicateLocalModContentException) {
            warningState.value = context.getString(R.string.local_mod_duplicate, e.existingInstall.modName)
            statusState.value = NexusDialogStatus.FAILED
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.value = e.message ?: context.getString(R.string.local_mod_import_failed)
            statusState.value = NexusDialogStatus.FAILED
        } finally {
            busyState.value = false
        }
    }
}

/**
 * Imports an archive that is already on the device (the stored archive of a failed local
 * import) under [name], and shows its files.
 */
internal fun startModInstall(
    busyState: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    statusState: MutableState<NexusDialogStatus>,
    progressState: MutableState<String>,
    item: LibraryItem,
    errorState: MutableState<String?>,
    warningState: MutableState<String?>,
    previewState: MutableState<AnalyzedManagedImport?>,
    selectionState: MutableState<Set<String>>,
    dao: ModDao,
    name: String,
    file: File,
    nameState: MutableState<String>,
    versionState: MutableState<String>,
    urlState: MutableState<String>,
    tagState: MutableState<String>,
    doneState: MutableState<Boolean>,
) {
    if (busyState.value) return
    scope.launch {
        busyState.value = true
        statusState.value = NexusDialogStatus.WORKING
        errorState.value = null
        warningState.value = null
        val existing = dao.getInstallsForApp(item.appId).firstOrNull { it.archivePath == file.absolutePath }
        val request = LocalModImportRequest(
            existing?.installId ?: UUID.randomUUID().toString(), item.appId, LocalModSourceType.ARCHIVE,
            nameState.value.ifBlank { name }, file.name, versionState.value, file.length(),
        )
        try {
            val install = LocalModImporter.importMod(context, request, listOf(Uri.fromFile(file))) { step ->
                progressState.value = localizedImportStatus(context, step.status)
            }
            val entries = NexusModManager.archiveEntries(install)
            previewState.value = AnalyzedManagedImport(install, entries)
            selectionState.value = entries.filterNot { it.directory }.map { it.path }.toSet()
            if (urlState.value.isNotBlank() || tagState.value.isNotBlank()) {
                dao.upsertInstall(install.copy(metadataJson = JSONObject(install.metadataJson.ifBlank { "{}" }).put("sourceUrl", urlState.value).put("tag", tagState.value).toString()))
            }
            statusState.value = NexusDialogStatus.DONE
            doneState.value = true
        } catch (e: DuplicateLocalModContentException) {
            warningState.value = context.getString(R.string.local_mod_duplicate, e.existingInstall.modName)
            statusState.value = NexusDialogStatus.FAILED
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.value = e.message ?: context.getString(R.string.local_mod_import_failed)
            statusState.value = NexusDialogStatus.FAILED
        } finally {
            busyState.value = false
            progressState.value = ""
        }
    }
}

/**
 * Applies [apply]'s recipes (the game's last placement) to a newly imported install and deploys
 * it in [profile]; the template confirmation is then done.
 */
internal fun applyPendingChanges(
    apply: PendingApply?,
    statusState: MutableState<NexusDialogStatus>,
    context: Context,
    scope: CoroutineScope,
    draftState: MutableState<ManifestImportDraft?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    resultState: MutableState<DeploymentResult?>,
    messageState: MutableState<String?>,
    file: File,
    fileName: String,
    dao: ModDao,
    profile: ModProfile,
    item: LibraryItem,
    confirmState: MutableState<PendingPlacementTemplateConfirmation?>,
    showState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    countState: MutableState<Int?>,
    flagState: MutableState<Boolean>,
    doneState: MutableState<Boolean>,
) {
    val pending = apply ?: return
    scope.launch {
        busyState.value = true
        loadingState.value = true
        statusState.value = NexusDialogStatus.WORKING
        try {
            val install = dao.getInstall(pending.installId) ?: throw IllegalStateException(context.getString(R.string.local_mod_import_failed))
            dao.replaceRecipes(install.installId, pending.recipes)
            val priority = ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install)).first().priority
            val result = ModDeploymentCoordinator.withGameLock(item.appId) {
                NexusModManager.applyInstall(context, install, pending.recipes, file, fileName, flagState.value, profile.profileId, priority, null)
            }
            resultState.value = DeploymentResult(install.installId, result.created, result.errors)
            countState.value = result.created
            if (result.errors.isEmpty()) {
                messageState.value = context.getString(R.string.nexus_applied_files, result.created)
                statusState.value = NexusDialogStatus.DONE
            } else {
                errorState.value = result.errors.values.first()
                statusState.value = NexusDialogStatus.FAILED
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.value = e.message ?: context.getString(R.string.local_mod_import_failed)
            statusState.value = NexusDialogStatus.FAILED
        } finally {
            confirmState.value = null
            draftState.value = null
            showState.value = false
            busyState.value = false
            loadingState.value = false
            doneState.value = true
        }
    }
}

/** The archive entries of the import queue's mod, placed as the automatic planner recommends (with the game's own entries), else with [draft]. */
private fun collectionRecipes(item: LibraryItem, install: ModInstall, entries: List<ModArchiveEntry>, draft: RecipeDraft, gameRootDir: File) =
    AutomaticPlacementPlanner.plan(item.name, entries.filterNot { it.directory }.map { it.path }, emptySet(),
        AutomaticPlacementContext(draft.targetRoot, draft.targetRelativePath, draft.targetRelativePath.isNotBlank(), gameRootDir.listFiles().orEmpty().map { it.name }.toSet()))
        .recommended?.takeIf { it.plan.isComplete }?.drafts?.map { it.copy(installId = install.installId) }
        ?: listOf(draft.toRecipe(install.installId))

/**
 * Imports the checked mods of a collection one after another into the active profile, above the
 * mods already there, each with its placement; the queue can be paused and canceled.
 */
internal fun runCollectionSelection(
    selection: PendingCollectionSelection,
    selectionState: MutableState<PendingCollectionSelection?>,
    context: Context,
    userInfo: NexusUserInfo?,
    scope: CoroutineScope,
    loadingState: State<Boolean>,
    busyState: MutableState<Boolean>,
    item: LibraryItem,
    client: NexusApiClient,
    progressState: MutableState<String>,
    errorState: MutableState<String?>,
    cache: SnapshotStateMap<FileKey, CachedDownload>,
    dao: ModDao,
    collectionSlug: String,
    collectionName: String,
    queueState: MutableState<List<CollectionQueueEntry>>,
    fractionState: MutableFloatState,
    stepState: MutableState<String>,
    logLines: SnapshotStateList<String>,
    file: File,
    path: String,
    draft: RecipeDraft,
    titleState: MutableState<String>,
    bodyState: MutableState<String?>,
    countState: MutableState<Int?>,
    sizeState: MutableState<Long?>,
    metadata: Map<String, ManifestModMetadata?>,
    visibleState: MutableState<Boolean>,
    foldState: MutableState<Boolean>,
    filterState: MutableState<CollectionReviewFilter>,
    sortState: MutableState<CollectionReviewSort>,
    searchState: MutableState<String>,
    pageState: MutableState<Int>,
    pageSizeState: MutableState<Int>,
    hoverState: MutableState<String?>,
    focusState: MutableState<String?>,
    expandedState: MutableState<String?>,
    checkedState: MutableState<Set<String>>,
    retryState: MutableState<CollectionDownloadRetryState?>,
) {
    if (loadingState.value || busyState.value) return
    val chosen = selection.mods.filter { it.key in checkedState.value && it.modInfo != null && it.modFile != null }
    if (chosen.isEmpty()) return
    scope.launch {
        busyState.value = true
        errorState.value = null
        titleState.value = collectionName.ifBlank { collectionSlug }
        visibleState.value = true
        foldState.value = false
        searchState.value = ""
        pageState.value = 0
        hoverState.value = null
        focusState.value = null
        expandedState.value = null
        logLines.clear()
        val queue = mutableStateMapOf<String, CollectionQueueState>()
        chosen.forEach { updateQueue(queue, context, it, CollectionQueueStatus.QUEUED, null, "") }
        fun publish() {
            queueState.value = chosen.map { CollectionQueueEntry(it.key, it.modInfo!!.name, queue.getValue(it.key)) }
        }
        publish()
        val profile = ModProfileManager.ensureActiveProfile(dao, item.appId)
        var priority = collectionPriorityBase(dao, item, profile)
        var done = 0
        var bytes = 0L
        val failed = mutableSetOf<String>()
        for ((index, mod) in chosen.withIndex()) {
            while (CollectionImportControls.isPaused(item.appId)) delay(250)
            if (CollectionImportControls.takeCanceled(item.appId)) {
                chosen.drop(index).forEach { updateQueue(queue, context, it, CollectionQueueStatus.CANCELED, null, "") }
                publish()
                break
            }
            stepState.value = "${index + 1}/${chosen.size}"
            fractionState.floatValue = index.toFloat() / chosen.size
            progressState.value = mod.modInfo!!.name
            val key = FileKey(mod.file.gameDomain, mod.file.modId, mod.file.fileId)
            try {
                val cached = cache[key]
                val install = cached?.let { ImportCollectionInstall(dao, it.installId) } ?: run {
                    val reference = NexusModReference(mod.file.gameDomain, mod.file.modId, mod.file.fileId)
                    NexusModImportService.importFile(context, client, item.appId, reference, mod.modInfo, mod.modFile!!, userInfo?.isPremium) { step ->
                        installQueueUpdate(mod, step, context, queue)
                        publish()
                    }
                }
                // An older import of the same mod file in this game is replaced by this one.
                dao.getInstallsForApp(item.appId).filter {
                    it.installId != install.installId && it.source == install.source && it.nexusModId == install.nexusModId && it.nexusFileId == install.nexusFileId
                }.forEach { ImportCollectionDuplicateCleanup(dao, it) }
                cache[key] = CachedDownload(install.installId, install.sizeBytes)
                dao.replaceRecipes(install.installId, collectionRecipes(item, install, NexusModManager.archiveEntries(install), draft, file))
                ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install))
                dao.upsertProfileInstallStates(
                    listOf(app.jalmetra.data.ModProfileInstallState(profile.profileId, install.installId, item.appId, true, priority++, System.currentTimeMillis())),
                )
                updateQueue(queue, context, mod, CollectionQueueStatus.DONE, 1f, metadata[mod.key]?.note.orEmpty())
                done++
                bytes += install.sizeBytes
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += mod.key
                updateQueue(queue, context, mod, CollectionQueueStatus.FAILED, null, e.message.orEmpty())
                logLines += "${mod.modInfo.name}: ${e.message}"
            }
            publish()
        }
        CollectionImportControls.takeCanceled(item.appId)
        fractionState.floatValue = 1f
        countState.value = done
        sizeState.value = bytes
        bodyState.value = context.getString(R.string.nexus_collection_done, done, chosen.size)
        retryState.value = failed.takeIf { it.isNotEmpty() }?.let { CollectionDownloadRetryState(it, (retryState.value?.attempt ?: 0) + 1) }
        selectionState.value = selection
        busyState.value = false
    }
}

/** Runs the collection import again for the mods that failed last time. */
internal fun runCollectionSelectionAgain(
    cache: SnapshotStateMap<FileKey, CachedDownload>,
    selection: PendingCollectionSelection,
    selectionState: MutableState<PendingCollectionSelection?>,
    context: Context,
    userInfo: NexusUserInfo?,
    scope: CoroutineScope,
    loadingState: State<Boolean>,
    busyState: MutableState<Boolean>,
    item: LibraryItem,
    client: NexusApiClient,
    progressState: MutableState<String>,
    errorState: MutableState<String?>,
    dao: ModDao,
    collectionSlug: String,
    collectionName: String,
    queueState: MutableState<List<CollectionQueueEntry>>,
    fractionState: MutableFloatState,
    stepState: MutableState<String>,
    logLines: SnapshotStateList<String>,
    file: File,
    path: String,
    draft: RecipeDraft,
    titleState: MutableState<String>,
    bodyState: MutableState<String?>,
    countState: MutableState<Int?>,
    sizeState: MutableState<Long?>,
    metadata: Map<String, ManifestModMetadata?>,
    visibleState: MutableState<Boolean>,
    foldState: MutableState<Boolean>,
    filterState: MutableState<CollectionReviewFilter>,
    sortState: MutableState<CollectionReviewSort>,
    searchState: MutableState<String>,
    pageState: MutableState<Int>,
    pageSizeState: MutableState<Int>,
    hoverState: MutableState<String?>,
    focusState: MutableState<String?>,
    expandedState: MutableState<String?>,
    checkedState: MutableState<Set<String>>,
    retryState: MutableState<CollectionDownloadRetryState?>,
) {
    retryState.value?.let { checkedState.value = it.keys }
    runCollectionSelection(
        selection, selectionState, context, userInfo, scope, loadingState, busyState, item, client, progressState, errorState, cache, dao,
        collectionSlug, collectionName, queueState, fractionState, stepState, logLines, file, path, draft, titleState, bodyState, countState,
        sizeState, metadata, visibleState, foldState, filterState, sortState, searchState, pageState, pageSizeState, hoverState, focusState,
        expandedState, checkedState, retryState,
    )
}

