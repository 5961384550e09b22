package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.mods.AuthorizedNexusWebsiteDownload
import app.jalmetra.mods.AutomaticPlacementContext
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.BrowserFirstNexusWebsiteDownload
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.FomodUserSelection
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.mods.ModDownloadRegistry
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusAuthManager
import app.jalmetra.mods.NexusDownloadLinkInbox
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.NexusModReference
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.mods.NexusUserInfo
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.mods.ModTargetResolver
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.ui.theme.ThemedDialogSurface
import app.jalmetra.utils.ContainerUtils
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Everything the mods manager of one game keeps while it is open. */
internal class NexusModsDialogState(
    val context: Context,
    val scope: CoroutineScope,
    val libraryItem: LibraryItem,
    val gameRootDir: File,
    val winePrefix: String,
) {
    val dao = NexusModManager.dao(context)
    val apiClient = NexusApiClient()
    val selectedTab = mutableStateOf(0)
    val installs = mutableStateOf<List<ModInstall>>(emptyList())
    val states = mutableStateOf<List<ModProfileInstallState>>(emptyList())
    val profiles = mutableStateOf<List<ModProfile>>(emptyList())
    val activeProfile = mutableStateOf<ModProfile?>(null)
    val reload = mutableIntStateOf(0)
    val roots: List<ResolvedModTargetRoot> = ModTargetResolver.roots(gameRootDir, winePrefix)

    // Import
    val nexusUrl = mutableStateOf("")
    val loadingMessage = mutableStateOf<String?>(null)
    val progress = mutableFloatStateOf(0f)
    val importProgress = mutableStateOf<Float?>(null)
    val pendingFileSelection = mutableStateOf<PendingFileSelection?>(null)
    val pendingCollectionSelection = mutableStateOf<PendingCollectionSelection?>(null)
    val websiteAuthorizationWaiters = mutableMapOf<Long, CompletableDeferred<Unit>>()
    val nexusAuthActionInProgress = mutableStateOf(false)
    val userInfo = mutableStateOf<NexusUserInfo?>(null)

    // Local import
    val pickerOpen = mutableStateOf(false)
    val pickedSize = mutableLongStateOf(0L)
    val localBusy = mutableStateOf(false)
    val localMessage = mutableStateOf<String?>(null)
    val localProgressText = mutableStateOf<String?>(null)
    val localStatus = mutableStateOf(NexusDialogStatus.IDLE)
    val localProgress = mutableFloatStateOf(0f)
    val localError = mutableStateOf<String?>(null)
    val localWarning = mutableStateOf<String?>(null)
    val localPreview = mutableStateOf<AnalyzedLocalModImport?>(null)
    val localSelection = mutableStateOf<Set<String>>(emptySet())
    val localLog = mutableStateListOf<String>()
    val localName = mutableStateOf("")
    val localVersion = mutableStateOf("")
    val localUrl = mutableStateOf("")
    val localTag = mutableStateOf("")
    val localCategory = mutableStateOf<String?>(null)
    val localEnabled = mutableStateOf(true)
    val localDone = mutableStateOf(false)
    val localResult = mutableStateOf<DeploymentResult?>(null)
    val localCount = mutableStateOf<Int?>(null)
    val managedProgress = mutableStateOf("")
    val managedPreview = mutableStateOf<AnalyzedManagedImport?>(null)
    val templateDraft = mutableStateOf<ManifestImportDraft?>(null)
    val templateConfirm = mutableStateOf<PendingPlacementTemplateConfirmation?>(null)
    val templateMessage = mutableStateOf<String?>(null)
    val templateShown = mutableStateOf(false)
    val templateLoading = mutableStateOf(false)
    val templateOverwrite = mutableStateOf(true)

    // Collections
    val collectionImportRunning = mutableStateOf(false)
    val collectionLoading = mutableStateOf(false)
    val collectionProgress = mutableStateOf("")
    val collectionError = mutableStateOf<String?>(null)
    val collectionCache = mutableStateMapOf<FileKey, CachedDownload>()
    val collectionQueue = mutableStateOf<List<CollectionQueueEntry>>(emptyList())
    val collectionFraction = mutableFloatStateOf(0f)
    val collectionStep = mutableStateOf("")
    val collectionLog = mutableStateListOf<String>()
    val collectionTitle = mutableStateOf("")
    val collectionBody = mutableStateOf<String?>(null)
    val collectionCount = mutableStateOf<Int?>(null)
    val collectionSize = mutableStateOf<Long?>(null)
    val collectionVisible = mutableStateOf(false)
    val collectionFolded = mutableStateOf(false)
    val collectionReviewFilter = mutableStateOf(CollectionReviewFilter.ALL)
    val collectionSort = mutableStateOf(CollectionReviewSort.COLLECTION_ORDER)
    val collectionSearch = mutableStateOf("")
    val collectionPage = mutableStateOf(0)
    val collectionPageSize = mutableStateOf(50)
    val collectionHover = mutableStateOf<String?>(null)
    val collectionFocus = mutableStateOf<String?>(null)
    val collectionExpanded = mutableStateOf<String?>(null)
    val collectionChecked = mutableStateOf<Set<String>>(emptySet())
    val collectionRetry = mutableStateOf<CollectionDownloadRetryState?>(null)
    val collectionFilter = mutableStateOf(CollectionDisplayFilter.ALL)
    val collectionPluginOrder = mutableStateOf<List<String>>(emptyList())

    // Placement
    val selectedInstall = mutableStateOf<ModInstall?>(null)
    val placementChoice = mutableStateOf<String?>(null)
    val recipeDrafts = mutableStateListOf<RecipeDraft>()
    val defaultDraft = mutableStateOf(RecipeDraft())
    val automaticPlacementContext = mutableStateOf<AutomaticPlacementContext?>(null)
    val configurationDraftLoaded = mutableStateOf(false)
    val reviewedPlacementPlan = mutableStateOf<ModInstallPlan?>(null)
    val automaticOptionSelections = mutableStateOf<Map<String, String>>(emptyMap())
    val riskyAutomaticPlanApproved = mutableStateOf(false)
    val fomodSelectionDraft = mutableStateOf<FomodUserSelection?>(null)
    val automaticPlacementResult = mutableStateOf<AutomaticPlacementResult?>(null)
    val archiveEntries = mutableStateOf<List<ModArchiveEntry>>(emptyList())
    val selectedFomodInstaller = mutableStateOf<FomodInstaller?>(null)
    val fomodEnvironment = mutableStateOf<FomodEnvironmentSnapshot?>(null)
    val placementApplyStatusMessage = mutableStateOf<String?>(null)
    val placementPlanPreview = mutableStateOf<ModInstallPlan?>(null)
    val modApplyInProgress = mutableStateOf(false)
    val profileApplyInProgress = mutableStateOf(false)
    val diagnosticsPaused = mutableStateOf(false)
    val pendingApply = mutableStateOf<PendingProfileApply?>(null)
    val selectedOwnership = mutableStateOf<ModOwnershipManifest?>(null)
    val selectedPreviousOwnership = mutableStateOf<ModOwnershipManifest?>(null)
    val placementApplyFailure = mutableStateOf<PlacementApplyFailure?>(null)
    val lastPlacementDrafts = mutableStateOf<List<RecipeDraft>?>(null)
    val placementNeededInstallIds = mutableStateOf<Set<String>>(emptySet())
    val showAdvanced = mutableStateOf(false)
    val showManualPaths = mutableStateOf(false)
    val sourcePickerIndex = mutableStateOf<Int?>(null)
    val destinationPickerIndex = mutableStateOf<Int?>(null)
    val showFomodWizard = mutableStateOf(false)
    val fomodSelectedByGroup = mutableStateMapOf<String, Set<String>>()
    val pendingFomodResult = mutableStateOf<PendingFomodResult?>(null)
    val fomodGenerating = mutableStateOf(false)
    val fomodError = mutableStateOf<String?>(null)
    val fomodPreviewImage = mutableStateOf<String?>(null)
    val showReview = mutableStateOf(false)

    // Mods, issues and storage
    val profileOrderCheck = mutableStateOf<ProfileOrderConflictCheck?>(null)
    val pendingProfileNameEdit = mutableStateOf<PendingProfileNameEdit?>(null)
    val healthLoading = mutableStateOf(false)
    val healthReport = mutableStateOf<ModHealthReport?>(null)
    val storageLoading = mutableStateOf(false)
    val storageBreakdown = mutableStateOf<ModStorageBreakdown?>(null)
    val snapshot = mutableStateOf<ModDiagnosticsSnapshot?>(null)
    val showAllConflicts = mutableStateOf(false)
    val bethesdaPlugins = mutableStateOf<List<BethesdaPlugin>>(emptyList())
    val bethesdaGame = mutableStateOf<BethesdaGame?>(null)
    val bethesdaPluginIssues = mutableStateOf<List<BethesdaPluginDependencyIssue>>(emptyList())
    val bethesdaPluginAssetIssues = mutableStateOf<List<BethesdaPluginAssetIssue>>(emptyList())

    val nexusAuthenticationUnavailableMessage: String = context.getString(R.string.nexus_authentication_unavailable)
    val nexusAdultContentBlockedMessage: String = context.getString(R.string.nexus_adult_content_blocked)

    fun selectForPlacement(): SelectInstallForPlacementReference = SelectInstallForPlacementReference(
        selectedInstall, placementApplyStatusMessage, recipeDrafts, defaultDraft.value, scope, configurationDraftLoaded, reviewedPlacementPlan,
        automaticOptionSelections, riskyAutomaticPlanApproved, fomodSelectionDraft, automaticPlacementResult, dao, context, placementChoice,
        libraryItem, archiveEntries, selectedFomodInstaller, fomodEnvironment, gameRootDir, winePrefix, selectedTab,
    )
}

/**
 * The mods manager of one game: import from Nexus Mods (a mod, a file or a collection) or from
 * the device, the mods and their load order in profiles, where each mod's files go, and the
 * health and storage of the game's mods. The game's folder and Wine prefix come from its install
 * and its container unless given.
 */
@Composable
fun NexusModsDialog(
    libraryItem: LibraryItem,
    onDismissRequest: () -> Unit,
    gameRootDir: File? = null,
    winePrefix: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember(libraryItem.appId) {
        NexusAuthManager.attach(context)
        val root = gameRootDir ?: runCatching { SupportGameFiles.installRoot(context, libraryItem.appId) }.getOrNull() ?: File("")
        val prefix = winePrefix ?: runCatching { File(ContainerUtils.getContainer(context, libraryItem.appId).rootDir, ".wine").path }.getOrDefault("")
        NexusModsDialogState(context, scope, libraryItem, root, prefix)
    }
    val dismiss = remember(state) { NexusModsDismissRequest(context, onDismissRequest, state.collectionImportRunning) }
    NexusModsDialogEffects(state)
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val snackbarHost = rememberDialogSnackbarHost()
        ThemedDialogSurface(modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.94f)) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.nexus_mods_title, libraryItem.name),
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    RingIconButton(onClick = dismiss) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close)) }
                }
                ScrollableTabRow(selectedTabIndex = state.selectedTab.value, edgePadding = 8.dp) {
                    ManageModsTabRow(ManageModsTab.entries, ManageModsTab.entries[state.selectedTab.value], { state.selectedTab.value = it.ordinal }, compact = false)
                }
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when (ManageModsTab.entries[state.selectedTab.value]) {
                        ManageModsTab.IMPORT -> NexusModsImportTab(state)
                        ManageModsTab.MODS -> NexusModsModsTab(state)
                        ManageModsTab.PLACEMENT -> NexusModsPlacementTab(state)
                        ManageModsTab.ISSUES -> NexusModsIssuesTab(state)
                    }
                }
            }
            SnackbarHost(snackbarHost, Modifier.wrapContentSize(Alignment.BottomCenter))
        }
    }
    NexusModsPlacementDialogs(state)
}

/** Loads the game's installs and profiles, takes the website's links while open, and measures storage at the start. */
@Composable
private fun NexusModsDialogEffects(state: NexusModsDialogState) {
    val appId = state.libraryItem.appId
    val downloads by ModDownloadRegistry.observeDownloads().collectAsState()
    val running = downloads.values.count { it.appId == appId }
    LaunchedEffect(state.reload.intValue, ProfileOrderChanges.count.intValue, running) {
        val profile = activeProfile(state.dao, state.libraryItem)
        state.activeProfile.value = profile
        state.profiles.value = state.dao.getProfilesForApp(appId)
        val installs = state.dao.getInstallsForApp(appId)
        state.installs.value = installs
        state.states.value = ModProfileManager.ensureStatesForInstalls(state.dao, profile, installs.filter(ModInstall::canPlaceFiles))
        state.selectedInstall.value = state.selectedInstall.value?.let { selected -> installs.firstOrNull { it.installId == selected.installId } }
    }
    LaunchedEffect(appId) {
        val (draft, context) = detectedPlacement(state.gameRootDir.takeIf { it.path.isNotEmpty() }, state.libraryItem, state.winePrefix, state.roots)
        state.defaultDraft.value = draft
        state.automaticPlacementContext.value = context
    }
    NexusModsDialogRefreshStorageAction(state.scope, state.context, state.libraryItem, state.storageLoading, state.storageBreakdown).let { refresh ->
        LaunchedEffect(appId) { refresh() }
    }
    DisposableEffect(appId) {
        NexusModsDialogRegistrationDisposer(NexusDownloadLinkInbox.registerReceiver(appId))
    }
    val receiveAuthorized = rememberUpdatedState<suspend (AuthorizedNexusWebsiteDownload) -> Unit> { download ->
        if (download.pending.appId == appId) receiveWebsiteDownload(state, download.reference)
    }
    val receiveBrowserFirst = rememberUpdatedState<suspend (BrowserFirstNexusWebsiteDownload) -> Unit> { download ->
        if (download.appId == appId) receiveWebsiteDownload(state, download.reference)
    }
    LaunchedEffect(appId) { NexusDownloadLinkInbox.authorizedDownloads.collect(NexusModsAuthorizedDownloadCollector(receiveAuthorized)) }
    LaunchedEffect(appId) { NexusDownloadLinkInbox.browserFirstDownloads.collect(NexusModsBrowserFirstDownloadCollector(receiveBrowserFirst)) }
}

/** What a link from the website names, checked against the API and the connected account. */
private suspend fun resolveWebsiteDownload(state: NexusModsDialogState, reference: NexusModReference): BrowserFirstNexusResolution {
    val authorization = reference.downloadAuthorization
    val account = NexusAuthManager.state.value.account
    return when {
        reference.fileId == null -> BrowserFirstNexusResolution.Invalid
        authorization != null && authorization.expires * 1000 < System.currentTimeMillis() -> BrowserFirstNexusResolution.Expired
        authorization?.userId != null && account != null && authorization.userId != account.userId -> BrowserFirstNexusResolution.WrongAccount
        else -> {
            val info = state.apiClient.getModInfo(reference.gameDomain, reference.modId)
            state.apiClient.getModFiles(reference.gameDomain, reference.modId).firstOrNull { it.fileId == reference.fileId }
                ?.let { BrowserFirstNexusResolution.Resolved(reference, info, it) } ?: BrowserFirstNexusResolution.MissingFile
        }
    }
}

/** A file the website sent (with its download key): it is downloaded, imported and opened for placement. */
private suspend fun receiveWebsiteDownload(state: NexusModsDialogState, reference: NexusModReference) {
    state.websiteAuthorizationWaiters.remove(reference.fileId)?.complete(Unit)
    val resolution = try {
        resolveWebsiteDownload(state, reference)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SnackbarManager.show(e.message ?: state.context.getString(R.string.local_mod_import_failed))
        null
    }
    when (resolution) {
        null -> Unit
        is BrowserFirstNexusResolution.Resolved -> runCatching {
            importNexusFile(
                state.context, state.apiClient, state.libraryItem.appId, resolution.reference, resolution.modInfo, resolution.file,
                state.loadingMessage, state.progress, state.importProgress,
            )
        }.onSuccess { state.selectForPlacement().invoke(it) }
            .onFailure {
                if (it is CancellationException) throw it
                SnackbarManager.show(it.message ?: state.context.getString(R.string.local_mod_import_failed))
            }
        BrowserFirstNexusResolution.Expired -> SnackbarManager.show(state.context.getString(R.string.nexus_link_expired))
        BrowserFirstNexusResolution.WrongAccount -> SnackbarManager.show(state.context.getString(R.string.nexus_link_wrong_account))
        BrowserFirstNexusResolution.MissingFile, BrowserFirstNexusResolution.Invalid -> SnackbarManager.show(state.context.getString(R.string.nexus_link_invalid))
    }
    state.loadingMessage.value = null
    state.importProgress.value = null
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(text)
    }
}

/** The launchers of the three local pickers: an archive, loose files, a folder. */
internal class LocalPickers(
    val archive: ManagedActivityResultLauncher<Array<String>, Uri?>,
    val files: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    val folder: ManagedActivityResultLauncher<Uri?, Uri?>,
)

@Composable
internal fun rememberLocalPickers(state: NexusModsDialogState): LocalPickers {
    val onArchive = remember(state) {
        NexusModsDialogLambda11(state.pickerOpen, state.context, state.scope, state.pickedSize, state.libraryItem, state.localBusy, state.dao, state.localMessage, state.localProgressText)
    }
    val onFiles = remember(state) {
        NexusModsDialogLambda12(state.pickerOpen, state.context, state.scope, state.pickedSize, state.libraryItem, state.localBusy, state.dao, state.localMessage, state.localProgressText)
    }
    val onFolder = remember(state) {
        NexusModsDialogLambda13(state.pickerOpen, state.context, state.scope, state.pickedSize, state.libraryItem, state.localBusy, state.dao, state.localMessage, state.localProgressText)
    }
    return LocalPickers(
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), onArchive),
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { onFiles(it) },
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree(), onFolder),
    )
}

@Composable
internal fun Divider() = HorizontalDivider(Modifier.padding(vertical = 4.dp))

/** The BoxWithConstraints host of width-dependent rows. */
@Composable
internal fun WidthAware(content: @Composable androidx.compose.foundation.layout.BoxWithConstraintsScope.() -> Unit) =
    BoxWithConstraints(Modifier.fillMaxWidth(), content = content)
