package app.jalmetra.ui.screen.library

import android.content.Context

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.jalmetra.R
import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.data.gog.detailD
import app.jalmetra.html5.host.Html5SwitchHint
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.store.StoreGames
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.dialog.AccountSignInDialog
import app.jalmetra.ui.component.dialog.ControlProfileLibraryDialog
import app.jalmetra.ui.component.dialog.DebugReportDialog
import app.jalmetra.ui.component.dialog.CommunityConfigsDialog
import app.jalmetra.ui.component.dialog.EpicGameManagerDialog
import app.jalmetra.ui.component.dialog.ExportFilesDialog
import app.jalmetra.ui.component.dialog.GOGGameManagerDialog
import app.jalmetra.ui.component.dialog.ImportFilesDialog
import app.jalmetra.ui.component.dialog.MessageDialog
import app.jalmetra.ui.component.dialog.NexusModsDialog
import app.jalmetra.ui.component.dialog.OptimizeDialog
import app.jalmetra.ui.component.dialog.SaveBackupRestoreDialog
import app.jalmetra.ui.component.dialog.ScConfigManagerDialog
import app.jalmetra.ui.component.dialog.SteamControllerBindingEditorDialog
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.data.Achievement
import app.jalmetra.ui.data.DownloadDisplayDetails
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.ui.data.developerAndYear
import app.jalmetra.ui.model.LibraryViewModel
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.CloudSaveBackupManager
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.DebugReportUtils
import app.jalmetra.utils.FormatUtils
import app.jalmetra.utils.HltbService

import com.caltania.container.ContainerData
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

import java.io.File
import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val KEY_HEADER = 0x4c1a0019
private const val KEY_ACTIONS = 0x4c1a0002
private const val KEY_STRIP = 0x4c1a0035

/** The install states the header moves between. */
private const val STATE_NOT_INSTALLED = 0
private const val STATE_DOWNLOADING = 1
private const val STATE_INSTALLED = 2

/** The achievement strip's card sizes, in the order the size button cycles them. */
private val CARD_SIZES = listOf("small", "medium", "large")

/**
 * What the game page shows of its game, read from its store's table: its library [item], the
 * [display] facts, the store's own id, the size to download or on disk, the install folder, the
 * store's description and the last play (epoch ms, 0 when never).
 */
data class GamePageInfo(
    val item: LibraryItem,
    val display: GameDisplayInfo,
    val storeId: String,
    val sizeBytes: Long,
    val installDir: File?,
    val description: String,
    val lastPlayed: Long,
)

/** A page of the store-media pager: a screenshot, or a trailer with its still. */
data class StoreMediaItem(val url: String, val thumbnailUrl: String, val isVideo: Boolean)

/** The game's VR mode on this device: whether the headset runtime is there and the game runs in it. */
data class ImmersiveModeUiState(val available: Boolean = false, val enabled: Boolean = false)

/** The community's verdict on the game while it loads and once known. */
data class CommunityCompatibilityUiState(val loading: Boolean = false, val summary: CommunityCompatibilitySummary? = null)

/**
 * The dialogs the game page opens for its game. Achievements open from the header's button; the
 * ones with a [menuLabel] are entries of the page's menu (the action row's "more" button).
 *
 * Another area's per-game dialog joins the page here: an entry with its menu label (or none, when
 * one of the page's callbacks opens it), and its branch in [GamePageDialogs], which gets the
 * page's [GamePageContext].
 */
enum class GamePageDialog(val menuLabel: Int?) {
    NONE(null),
    ACHIEVEMENTS(null),
    EXPORT_FILES(R.string.export_files_title),
    IMPORT_FILES(R.string.import_files_title),
    MODS(R.string.library_mods),
    CONTROLLER_BINDINGS(R.string.library_controller_bindings),
    CONTROLLER_CONFIGS(R.string.library_controller_configs),
    CONTROL_PROFILES(R.string.control_profile_library),
    DEBUG_REPORT(R.string.debug_report_title),
    OPTIMIZE(R.string.option_optimize),
    COMMUNITY_CONFIGS(R.string.community_configs_title),
    GOG_MANAGER(null),
    EPIC_MANAGER(null),
    SAVE_BACKUPS(R.string.save_backup_restore_title),
}

/**
 * What a per-game dialog gets from the page: the game ([page]), its container's id and Wine
 * prefix ("" without a container), the play and loading-dialog callbacks the page was given, the
 * app's [navController], and [reload] to read the game's state again after a dialog changed it.
 */
class GamePageContext(
    val page: GamePageInfo,
    val containerId: String,
    val winePrefix: String,
    val launchApp: (Context, String) -> Unit,
    val setLoadingMessage: (String) -> Unit,
    val setLoadingProgress: (Float) -> Unit,
    val setLoadingVisible: (Boolean) -> Unit,
    val navController: NavHostController,
    val reload: () -> Unit,
)

/**
 * The game page: the game's store media, its name, developer · year, store and install state with
 * the download's progress, its achievements, and the actions (play, install, pause, uninstall)
 * with the menu of its dialogs. [onBack] returns to the library; [navController] leads on to the
 * app's other screens.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LibraryAppScreen(
    appId: String,
    viewModel: LibraryViewModel,
    launchApp: (Context, String) -> Unit,
    setLoadingMessage: (String) -> Unit,
    setLoadingProgress: (Float) -> Unit,
    setLoadingVisible: (Boolean) -> Unit,
    onBack: () -> Unit,
    navController: NavHostController,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var reloads by remember { mutableIntStateOf(0) }
    val page by produceState<GamePageInfo?>(null, appId, reloads) { value = viewModel.gamePage(appId) }
    var dialog by rememberSaveable { mutableStateOf(GamePageDialog.NONE) }
    var menuOpen by remember { mutableStateOf(false) }
    var cardSize by rememberSaveable { mutableStateOf(CARD_SIZES.first()) }
    val closeFocus = remember { FocusRequester() }

    val current = page
    if (current == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            CloseButtonContent(onBack, closeFocus)()
        }
        return
    }
    val source = current.item.gameSource
    val gameId = current.display.gameId
    val achievements by produceState(emptyList<Achievement>(), appId) { value = loadAchievements(source, gameId) }
    // An installed Steam game's subscribed workshop items; null while they load.
    val workshopItems by produceState<List<Pair<Long, Long>>?>(emptyList(), appId, current.item.isInstalled) {
        if (source == GameSource.STEAM && current.item.isInstalled) {
            value = null
            value = runCatching { SteamService.getSubscribedWorkshopItems(gameId) }.getOrNull().orEmpty()
        }
    }
    val media by produceState(emptyList<StoreMediaItem>(), appId, current.display.name) { value = loadStoreMedia(current) }
    val hltb by produceState<HltbService.Stats?>(null, current.display.name) { value = HltbService.stats(current.display.name) }
    // The running or paused download, looked for again while the page shows.
    val downloadInfo by produceState<DownloadInfo?>(null, appId, reloads) {
        while (true) {
            val info = gameDownload(source, gameId)
            if (info !== value) {
                if (value != null && info == null) reloads++
                value = info
            }
            delay(1_000L)
        }
    }
    val targetState = when {
        downloadInfo?.isActive == true -> STATE_DOWNLOADING
        current.item.isInstalled -> STATE_INSTALLED
        else -> STATE_NOT_INSTALLED
    }
    var previousState by remember { mutableIntStateOf(targetState) }
    LaunchedEffect(targetState) {
        delay(4_000L)
        previousState = targetState
    }
    val containerId = appId
    val winePrefix = remember(containerId) {
        if (ContainerUtils.hasContainer(context, containerId)) File(ContainerUtils.getContainer(context, containerId).rootDir, ".wine").path else ""
    }
    val gameContext = GamePageContext(
        current, containerId, winePrefix, launchApp, setLoadingMessage, setLoadingProgress, setLoadingVisible, navController,
    ) { reloads++ }

    val install: () -> Unit = {
        when {
            source == GameSource.GOG -> dialog = GamePageDialog.GOG_MANAGER
            source == GameSource.EPIC -> dialog = GamePageDialog.EPIC_MANAGER
            !gameInstall(context, source, gameId) ->
                SnackbarManager.show(context.getString(R.string.library_install_unavailable, current.display.name))
        }
        reloads++
    }
    // Every store's download is paused, resumed and cancelled in the download queue.
    val downloadKey = GameDownloadService.keyOf(source, gameId.toString())
    val pauseOrResume: () -> Unit = {
        when {
            downloadInfo?.isActive == true -> GameDownloadService.pauseDownload(context, downloadKey)
            downloadInfo != null -> GameDownloadService.resumeDownload(context, downloadKey)
            else -> install()
        }
        reloads++
    }
    val cancelOrUninstall: () -> Unit = {
        if (downloadInfo != null) {
            GameDownloadService.cancelDownload(context, downloadKey)
            reloads++
        } else if (current.item.isInstalled) {
            scope.launch {
                val done = viewModel.uninstall(current)
                SnackbarManager.show(
                    context.getString(if (done) R.string.library_uninstalled else R.string.library_uninstall_unavailable, current.display.name),
                )
                reloads++
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CloseButtonContent(onBack, closeFocus)()
            Box(modifier = Modifier.weight(1f))
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = PluviaTheme.shape(8.dp)) {
                StoreTagText(stringResource(sourceLabel(source)))()
            }
        }
        if (media.isNotEmpty()) StoreMediaPager(media, current.display.name)
        LibraryAppScreenLambda19(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            current.display,
            current.item.isInstalled,
            downloadDetails(downloadInfo, current.sizeBytes),
            downloadInfo,
            install,
            pauseOrResume,
            cancelOrUninstall,
            { menuOpen = true },
            { dialog = GamePageDialog.ACHIEVEMENTS },
            achievements,
            workshopItems.orEmpty(),
            workshopItems == null,
            ImmersiveModeUiState(),
            CommunityCompatibilityUiState(summary = viewModel.state.value.compatibilityMap[current.display.name]),
            previousState,
            targetState,
            0,
        )(currentComposer, 0)
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            LibraryAppScreenLambda2(
                current.item,
                { item: LibraryItem -> launchApp(context, item.appId) },
                { },
                pauseOrResume,
                { menuOpen = true },
                cancelOrUninstall,
                0,
            )(currentComposer, 0)
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                GamePageDialog.entries.forEach { entry ->
                    val label = entry.menuLabel ?: return@forEach
                    DropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            menuOpen = false
                            dialog = entry
                        },
                    )
                }
            }
        }
        Html5SwitchHint(appId, current.item.isInstalled, reloads, Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            if (ContainerUtils.hasContainer(context, containerId)) ContainerUtils.toContainerData(ContainerUtils.getContainer(context, containerId)) else ContainerData()
        }
        if (achievements.isNotEmpty()) {
            val earned = achievements.count { it.unlocked }
            LibraryAppScreenLambda35(
                achievements,
                earned,
                stringResource(R.string.library_achievements_earned, earned, achievements.size),
                cardSize,
                cardSize == CARD_SIZES.last(),
                { size: String -> cardSize = size },
                0,
            )(currentComposer, 0)
        }
        hltb?.takeIf { it.main > 0f }?.let { stats ->
            // A time that the answer doesn't give (0) is unknown and left out.
            val extras = if (stats.mainExtra > 0f) stringResource(R.string.library_hltb_extras, stats.mainExtra) else ""
            val everything = if (stats.completionist > 0f) stringResource(R.string.library_hltb_everything, stats.completionist) else ""
            Text(
                stringResource(R.string.library_hltb, stats.main) + extras + everything,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (current.description.isNotBlank()) {
            Text(current.description, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }

    GamePageDialogs(dialog, gameContext, achievements) { dialog = GamePageDialog.NONE }
}

/**
 * The page's open [dialog] for its game ([context]); [onDismiss] closes it. Each dialog of
 * [GamePageDialog] has its branch here.
 */
@Composable
private fun GamePageDialogs(dialog: GamePageDialog, context: GamePageContext, achievements: List<Achievement>, onDismiss: () -> Unit) {
    val page = context.page
    val app = LocalContext.current
    // The page's scope, so that work a dialog starts outlasts the dialog.
    val scope = rememberCoroutineScope()
    when (dialog) {
        GamePageDialog.NONE -> Unit
        GamePageDialog.ACHIEVEMENTS -> AchievementsDialog(achievements, onDismiss)
        GamePageDialog.EXPORT_FILES -> ExportFilesDialog(
            exporting = true,
            gameName = page.display.name,
            steamSaveDir = page.installDir,
            winePrefix = context.winePrefix,
            onDismissRequest = onDismiss,
        )
        GamePageDialog.IMPORT_FILES -> ImportFilesDialog(
            visible = true,
            gameName = page.display.name,
            rootDir = page.installDir,
            winePrefix = context.winePrefix,
            onDismissRequest = {
                onDismiss()
                context.reload()
            },
        )
        GamePageDialog.MODS -> NexusModsDialog(page.item, onDismiss, gameRootDir = page.installDir, winePrefix = context.winePrefix)
        // The game's controller configs are kept under its container's id.
        GamePageDialog.CONTROLLER_BINDINGS -> SteamControllerBindingEditorDialog(context.containerId, onDismiss)
        GamePageDialog.CONTROLLER_CONFIGS -> ScConfigManagerDialog(context.containerId, onDismiss)
        GamePageDialog.CONTROL_PROFILES -> {
            val android = LocalContext.current
            val container = remember { if (ContainerUtils.hasContainer(android, context.containerId)) ContainerUtils.getContainer(android, context.containerId) else null }
            if (container != null) {
                ControlProfileLibraryDialog(container, onDismiss)
            } else {
                MessageDialog(visible = true, onDismiss = onDismiss, onConfirmClick = onDismiss, confirmBtnText = stringResource(R.string.ok), message = stringResource(R.string.export_files_no_container))
            }
        }
        // A new report of the game's last debug run; the account sign-in opens when support asks for it.
        GamePageDialog.DEBUG_REPORT -> {
            val android = LocalContext.current
            val report = remember {
                val dir = DebugReportUtils.createReport(android, page.item.appId, page.display.name)
                mutableStateOf(DebugReportDialogState(appId = page.item.appId, reportDir = dir?.path.orEmpty(), isExporting = true))
            }
            var signIn by remember { mutableStateOf(false) }
            LaunchedEffect(report.value.isExporting) { if (!report.value.isExporting) onDismiss() }
            DebugReportDialog(report, context.navController, onSignIn = { signIn = true })
            AccountSignInDialog(
                visible = signIn,
                onDismiss = { signIn = false },
                onCancel = { signIn = false },
                message = { Text(stringResource(R.string.debug_report_sign_in)) },
                title = { Text(stringResource(R.string.support_upgrade_sign_in)) },
            )
        }
        GamePageDialog.OPTIMIZE -> OptimizeDialog(context.containerId, onDismiss, page.display.name)
        GamePageDialog.COMMUNITY_CONFIGS -> CommunityConfigsDialog(context.containerId, page.display.name, onDismiss)
        GamePageDialog.GOG_MANAGER -> {
            val language = if (ContainerUtils.hasContainer(app, context.containerId)) {
                ContainerUtils.getContainer(app, context.containerId).language
            } else {
                "english"
            }
            GOGGameManagerDialog(
                visible = true,
                baseInstalled = page.item.isInstalled,
                onGetDisplayInfo = { page.display },
                onGetLanguage = { language },
                onInstall = { dlcIds ->
                    GOGService.downloadGame(app, page.storeId, dlcIds, language)
                    onDismiss()
                    context.reload()
                },
                onDismissRequest = onDismiss,
            )
        }
        GamePageDialog.EPIC_MANAGER -> EpicGameManagerDialog(
            visible = true,
            isInstalled = page.item.isInstalled,
            onGetDisplayInfo = { page.display },
            onInstall = { ids ->
                EpicService.downloadGame(app, ids)
                onDismiss()
                context.reload()
            },
            onDismissRequest = onDismiss,
        )
        GamePageDialog.SAVE_BACKUPS -> {
            // Backups are kept under the cloud-save provider's name and its key of the game.
            val (provider, key) = when (page.item.gameSource) {
                GameSource.EA -> "ea" to "-${page.display.gameId}"
                else -> page.item.gameSource.name.lowercase() to page.storeId
            }
            val backups = remember(page) { CloudSaveBackupManager.listBackups(app, provider, key) }
            if (backups.isEmpty()) LaunchedEffect(Unit) { onDismiss() }
            SaveBackupRestoreDialog(
                backups = backups,
                onRestore = { backup ->
                    onDismiss()
                    scope.launch {
                        val restored = CloudSaveBackupManager.restore(app, backup)
                        SnackbarManager.show(app.getString(if (restored) R.string.save_backup_restored else R.string.save_backup_restore_failed))
                    }
                },
                onDismiss = onDismiss,
            )
        }
    }
}

/** The game's download in the download queue while it runs or waits paused; null when none is listed. */
private fun gameDownload(source: GameSource, gameId: Int): DownloadInfo? =
    GameDownloadService.downloads.value.firstOrNull {
        it.key == GameDownloadService.keyOf(source, gameId.toString()) && it.status != GameDownloadService.DownloadStatus.COMPLETED
    }?.info

/** Starts the game's download through its store's service; false when the store's service cannot start it. */
private fun gameInstall(context: Context, source: GameSource, gameId: Int): Boolean = when (source) {
    GameSource.STEAM -> SteamService.downloadApp(gameId) != null
    GameSource.AMAZON -> AmazonService.downloadGame(context, gameId) != null
    else -> StoreGames.download(context, gameId) != null
}

/** A download as the page shows it; without one, [sizeBytes] is the game's size to download or on disk. */
private fun downloadDetails(info: DownloadInfo?, sizeBytes: Long): DownloadDisplayDetails = if (info == null) {
    DownloadDisplayDetails(totalBytes = sizeBytes)
} else {
    DownloadDisplayDetails(
        progress = info.progress,
        bytesDownloaded = info.bytesDownloaded,
        totalBytes = info.totalExpectedBytes,
        statusMessage = info.statusMessage,
        downloading = info.isActive,
        paused = !info.isActive,
    )
}

/** The user's achievements in the game: Steam's stats for a Steam game; no other store gives them here. */
private suspend fun loadAchievements(source: GameSource, gameId: Int): List<Achievement> =
    if (source == GameSource.STEAM) {
        runCatching { SteamService.fetchUserStatsForApp(gameId)?.let { Achievement.fromSteam(gameId, it) } }.getOrNull().orEmpty()
    } else {
        emptyList()
    }

/**
 * The game's screenshots and trailers: GOG's product page for a GOG game, else the Steam store's
 * page of the game's title.
 */
private suspend fun loadStoreMedia(page: GamePageInfo): List<StoreMediaItem> = runCatching {
    val gogId = page.storeId.toLongOrNull()
    if (page.item.gameSource == GameSource.GOG && gogId != null) {
        detailD(gogId)?.let { detail ->
            detail.screenshots.filter { it.formatterTemplateUrl.isNotEmpty() }.map {
                val url = it.formatterTemplateUrl.replace("{formatter}", "ggvgl_2x").let { u -> if (u.startsWith("//")) "https:$u" else u }
                StoreMediaItem(url, url, isVideo = false)
            } + detail.videos.filter { it.videoUrl.isNotEmpty() }.map { StoreMediaItem(it.videoUrl, "", isVideo = true) }
        }.orEmpty()
    } else {
        GogRecommendationsRepository.fetchSteamMedia(0L, page.display.name)?.let { steam ->
            steam.screenshots.filter { it.pathFull.isNotEmpty() }.map { StoreMediaItem(it.pathFull, it.pathFull, isVideo = false) } +
                steam.movies.filter { it.hls.isNotEmpty() }.map { StoreMediaItem(it.hls, "", isVideo = true) }
        }.orEmpty()
    }
}.getOrDefault(emptyList())

/** The store-media pager: the pages, their counter, and the previous and next buttons. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StoreMediaPager(media: List<StoreMediaItem>, gameName: String) {
    val pagerState = rememberPagerState { media.size }
    val scope = rememberCoroutineScope()
    Box(modifier = Modifier.fillMaxWidth().height(220.dp).background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            StoreMediaPageContent(media, gameName, stringResource(R.string.library_store_media_video), pagerState, false)(this, page)
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
            color = Color.Black.copy(alpha = 0.6f),
            shape = RoundedCornerShape(12.dp),
        ) {
            PageCounterText(pagerState, media)()
        }
        if (pagerState.currentPage > 0) {
            RingIconButton(onClick = { scope.launch { PreviousPageScroller(pagerState)() } }, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.library_store_media_previous), tint = Color.White)
            }
        }
        if (pagerState.currentPage < media.lastIndex) {
            RingIconButton(onClick = { scope.launch { NextPageScroller(pagerState)() } }, modifier = Modifier.align(Alignment.CenterEnd)) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.library_store_media_next), tint = Color.White)
            }
        }
    }
}

/**
 * One page of the store media: a screenshot, pinch-zoomable when [zoomable], or a trailer's still
 * with [videoFallback] (no player here; a tap opens the trailer).
 */
@Composable
fun StoreMediaPage(
    item: StoreMediaItem,
    gameName: String,
    videoFallback: String,
    isSelected: Boolean,
    zoomable: Boolean,
    autoplay: Boolean,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    var scale by remember(item) { mutableFloatStateOf(1f) }
    // A page that leaves the screen goes back to its whole picture.
    LaunchedEffect(isSelected) { if (!isSelected) scale = 1f }
    Box(
        modifier = modifier
            .then(if (zoomable && !item.isVideo) Modifier.pointerInput(item) { detectTransformGestures { _, _, zoom, _ -> scale = (scale * zoom).coerceIn(1f, 4f) } } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        val image = item.thumbnailUrl.ifEmpty { item.url.takeIf { !item.isVideo }.orEmpty() }
        if (image.isNotEmpty()) {
            CoilImage(
                imageModel = { image },
                modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = scale; scaleY = scale },
                imageOptions = ImageOptions(contentScale = ContentScale.Fit, contentDescription = gameName),
            )
        }
        if (item.isVideo) {
            Column(
                modifier = Modifier.ringClickable { runCatching { uriHandler.openUri(item.url) } }.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
                Text(videoFallback, color = Color.White, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * The header: the game's name, developer · year, install state, the
 * download's progress with pause/resume and cancel (the progress follows [downloadInfo]'s
 * listener), the storage line that opens the game's menu, the achievements with their browse
 * button, the workshop items, the VR mode and the community's verdict. A download that just
 * ended ([previousState] downloading, [targetState] installed) says so.
 */
@Suppress("UNUSED_PARAMETER")
internal fun libraryAppScreenLambda19(
    modifier: Modifier,
    info: GameDisplayInfo,
    isInstalled: Boolean,
    downloadDetails: DownloadDisplayDetails,
    downloadInfo: DownloadInfo?,
    onInstallClick: () -> Unit,
    onPauseResumeClick: () -> Unit,
    onDeleteDownloadClick: () -> Unit,
    onStorageClick: () -> Unit,
    onBrowseAchievementsClick: () -> Unit,
    achievements: List<Achievement>,
    workshopItems: List<*>,
    workshopLoading: Boolean,
    immersiveState: ImmersiveModeUiState,
    compatibilityState: CommunityCompatibilityUiState,
    previousState: Int,
    targetState: Int,
    outerChanged: Int,
    composer: Composer?,
    changed: Int,
): Unit = composeIn(checkNotNull(composer), changed, KEY_HEADER) {
    var progress by remember(downloadInfo) { mutableFloatStateOf(downloadDetails.progress) }
    DisposableEffect(downloadInfo) {
        val listener: (Float) -> Unit = { progress = it }
        downloadInfo?.addProgressListener(listener)
        DownloadProgressDisposer(downloadInfo, listener)
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(info.name, style = MaterialTheme.typography.headlineSmall)
        val byline = info.developerAndYear()
        if (byline.isNotEmpty()) Text(byline, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(if (isInstalled) R.string.library_installed else R.string.library_not_installed),
                style = MaterialTheme.typography.bodyMedium,
            )
            compatibilityState.summary?.takeIf { it.verdictLoaded }?.verdict?.let {
                Text(stringResource(it.label), style = MaterialTheme.typography.bodyMedium, color = PluviaTheme.colors.accentSuccess)
            }
        }
        when (targetState) {
            STATE_DOWNLOADING -> {
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                Text(
                    listOfNotNull(
                        "${(progress * 100).toInt()}%",
                        downloadDetails.totalBytes.takeIf { it > 0 }?.let {
                            "${FormatUtils.formatBytes(downloadDetails.bytesDownloaded)} / ${FormatUtils.formatBytes(it)}"
                        },
                        downloadDetails.statusMessage,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RingTextButton(onClick = onPauseResumeClick) { Text(stringResource(R.string.library_pause)) }
                    RingTextButton(onClick = onDeleteDownloadClick) { Text(stringResource(R.string.cancel)) }
                }
            }
            STATE_INSTALLED -> {
                if (previousState == STATE_DOWNLOADING) {
                    Text(stringResource(R.string.library_download_completed, info.name), color = PluviaTheme.colors.accentSuccess)
                }
                Row(modifier = Modifier.ringClickable(onClick = onStorageClick).padding(vertical = 4.dp)) {
                    Text(
                        listOfNotNull(
                            downloadDetails.totalBytes.takeIf { it > 0 }?.let(FormatUtils::formatBytes),
                            stringResource(R.string.library_storage),
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            else -> if (downloadDetails.paused) {
                RingTextButton(onClick = onPauseResumeClick) { Text(stringResource(R.string.library_resume)) }
            } else if (downloadDetails.totalBytes > 0) {
                Row(modifier = Modifier.ringClickable(onClick = onInstallClick).padding(vertical = 4.dp)) {
                    Text(
                        stringResource(R.string.library_download_size, FormatUtils.formatBytes(downloadDetails.totalBytes)),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.library_achievements_earned, achievements.count { it.unlocked }, achievements.size),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            RingTextButton(onClick = onBrowseAchievementsClick) { Text(stringResource(R.string.library_achievements)) }
        }
        if (workshopLoading) {
            Text(stringResource(R.string.library_workshop_loading), style = MaterialTheme.typography.bodySmall)
        } else if (workshopItems.isNotEmpty()) {
            Text(stringResource(R.string.library_workshop_items, workshopItems.size), style = MaterialTheme.typography.bodySmall)
        }
        if (immersiveState.available) {
            Text(
                stringResource(if (immersiveState.enabled) R.string.library_vr_on else R.string.library_vr_off),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The action row of the page's game ([item]): Play ([onClick]) when installed, else Install or
 * Pause ([onDownloadInstallClick]); the "more" button ([onDetailsClick]) opens the game's menu;
 * Uninstall or Cancel ([onDeleteDownloadClick]). [onFocus] when Play takes the focus.
 */
@Suppress("UNUSED_PARAMETER")
internal fun libraryAppScreenLambda2(
    item: LibraryItem,
    onClick: (LibraryItem) -> Unit,
    onFocus: () -> Unit,
    onDownloadInstallClick: () -> Unit,
    onDetailsClick: () -> Unit,
    onDeleteDownloadClick: () -> Unit,
    outerChanged: Int,
    composer: Composer?,
    changed: Int,
): Unit = composeIn(checkNotNull(composer), changed, KEY_ACTIONS) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (item.isInstalled) {
            RingButton(onClick = { onClick(item) }, modifier = Modifier.onFocusChanged { if (it.isFocused) onFocus() }) {
                Text(stringResource(R.string.library_play))
            }
        } else {
            RingButton(onClick = onDownloadInstallClick) { Text(stringResource(R.string.library_install)) }
        }
        RingIconButton(onClick = onDetailsClick) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.library_game_menu))
        }
        if (item.isInstalled) {
            RingTextButton(onClick = onDeleteDownloadClick) { Text(stringResource(R.string.library_uninstall)) }
        }
    }
}

/**
 * The achievement strip: [rarityLabel] over a row of the achievements' icons, earned ones first,
 * in [cardSize]; the size button cycles the size ([onCardSizeCycle]); [stretchToFill] lets the
 * cards share the row's width.
 */
@Suppress("UNUSED_PARAMETER")
internal fun libraryAppScreenLambda35(
    achievements: List<Achievement>,
    earnedCount: Int,
    rarityLabel: String,
    cardSize: String,
    stretchToFill: Boolean,
    onCardSizeCycle: (String) -> Unit,
    outerChanged: Int,
    composer: Composer?,
    changed: Int,
): Unit = composeIn(checkNotNull(composer), changed, KEY_STRIP) {
    val side = when (cardSize) {
        "large" -> 72.dp
        "medium" -> 56.dp
        else -> 40.dp
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(rarityLabel, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            RingTextButton(onClick = { onCardSizeCycle(CARD_SIZES[(CARD_SIZES.indexOf(cardSize) + 1) % CARD_SIZES.size]) }) {
                Text(stringResource(R.string.library_achievements_size))
            }
        }
        val ordered = achievements.sortedByDescending { it.unlocked }
        if (stretchToFill) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ordered.take(earnedCount.coerceAtLeast(1) + 4).forEach { AchievementIcon(it, Modifier.weight(1f).aspectRatio(1f)) }
            }
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(ordered.size) { index -> AchievementIcon(ordered[index], Modifier.size(side)) }
            }
        }
    }
}

/** An achievement's icon: its colour one once earned, its grey one (or a lock) before. */
@Composable
private fun AchievementIcon(achievement: Achievement, modifier: Modifier) {
    val url = if (achievement.unlocked) achievement.iconUrl else achievement.lockedIconUrl
    Box(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant, PluviaTheme.shape(6.dp)), contentAlignment = Alignment.Center) {
        if (url.isNotEmpty()) {
            CoilImage(imageModel = { url }, modifier = Modifier.fillMaxSize(), imageOptions = ImageOptions(contentDescription = achievement.name))
        } else if (!achievement.unlocked) {
            Icon(Icons.Filled.Lock, contentDescription = achievement.name)
        }
    }
}

/**
 * The game's achievements: the earned and the open ones, then the hidden ones that are not
 * earned yet, summed up until the user confirms to reveal them. A row opens its detail.
 */
@Composable
fun AchievementsDialog(achievements: List<Achievement>, onDismiss: () -> Unit) {
    val revealed = remember(achievements) { achievements.filter { it.unlocked || !it.hidden }.sortedByDescending { it.unlocked } }
    val hiddenLocked = remember(achievements) { achievements.filter { !it.unlocked && it.hidden } }
    val detail = remember { mutableStateOf<Achievement?>(null) }
    val showRevealConfirm = remember { mutableStateOf(false) }
    var hiddenRevealed by remember { mutableStateOf(false) }
    val revealedFocusRequester = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.library_achievements)) },
        text = {
            if (achievements.isEmpty()) {
                Text(stringResource(R.string.library_achievements_none))
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        count = revealed.size,
                        contentType = AchievementsDialogIndexedItemsKey(revealed),
                    ) { index -> AchievementsDialogIndexedItemsContent(revealed, revealedFocusRequester, detail)(this, index) }
                    if (hiddenLocked.isNotEmpty() && !hiddenRevealed) {
                        item { AchievementsDialogHiddenSummary(hiddenLocked, showRevealConfirm)(this) }
                    }
                    if (hiddenRevealed) {
                        items(
                            count = hiddenLocked.size,
                            contentType = AchievementsDialogItemsContentType(AchievementsDialogItemsKey, hiddenLocked),
                        ) { index -> AchievementsDialogItemsContent(hiddenLocked, detail)(this, index) }
                    }
                }
            }
        },
        confirmButton = { RingTextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
    if (showRevealConfirm.value) {
        AlertDialog(
            onDismissRequest = { setShowRevealConfirm(showRevealConfirm, false) },
            title = { Text(stringResource(R.string.library_achievements_reveal_title)) },
            text = { Text(stringResource(R.string.library_achievements_reveal_text)) },
            confirmButton = {
                RingTextButton(onClick = {
                    hiddenRevealed = true
                    setShowRevealConfirm(showRevealConfirm, false)
                }) { Text(stringResource(R.string.library_achievements_reveal)) }
            },
            dismissButton = { RingTextButton(onClick = { setShowRevealConfirm(showRevealConfirm, false) }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    detail.value?.let { achievement ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            title = { Text(achievement.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(achievement.description)
                    Text(
                        if (achievement.unlocked) {
                            stringResource(R.string.library_achievement_unlocked_on, DateFormat.getDateInstance().format(Date(achievement.unlockTime * 1000)))
                        } else {
                            stringResource(R.string.library_achievement_locked)
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = { RingTextButton(onClick = { detail.value = null }) { Text(stringResource(R.string.close)) } },
        )
    }
}

/** Opens [achievement]'s detail. */
internal fun `detailAchievementDelegate$delegate`(detail: MutableState<Achievement?>, achievement: Achievement) {
    detail.value = achievement
}

internal fun setShowRevealConfirm(showRevealConfirm: MutableState<Boolean>, show: Boolean) {
    showRevealConfirm.value = show
}

/** The row that stands for the [count] hidden achievements not earned yet; [onReveal] asks to show them. */
@Composable
fun HiddenAchievementsSummary(count: Int, onReveal: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().ringClickable(onClick = onReveal).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Lock, contentDescription = null)
        Text(
            stringResource(R.string.library_achievements_hidden, count),
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(stringResource(R.string.library_achievements_reveal), color = MaterialTheme.colorScheme.primary)
    }
}

/** An achievement's row: its icon, name and description, and when it was earned. */
@Composable
fun AchievementRow(achievement: Achievement, focusRequester: FocusRequester? = null, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .ringClickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AchievementIcon(achievement, Modifier.size(40.dp))
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(achievement.name, style = MaterialTheme.typography.bodyMedium)
            if (achievement.description.isNotEmpty()) {
                Text(achievement.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Text(
            stringResource(if (achievement.unlocked) R.string.library_achievement_earned else R.string.library_achievement_locked),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
