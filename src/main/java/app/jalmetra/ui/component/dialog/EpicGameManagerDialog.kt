/*
 * Shows a dialog that lists an Epic base game and its DLC, with download and install sizes for
 * each, and lets the user choose what to install. A launched effect rebuilds the list from
 * EpicService whenever visibility or installed state changes. It fetches manifest sizes and seeds
 * a snapshot selection map. Row toggles and select-all change that map. The size totals, the space
 * text and the install button's enabled flag are all derived from the map, plus free space and any
 * bytes from a partial download. Install hands back only selected ids that still need downloading.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.EpicGame
import app.jalmetra.service.epic.EpicConstants
import app.jalmetra.service.epic.EpicService
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.utils.StorageUtils
import kotlinx.coroutines.launch

@Composable
fun EpicGameManagerDialog(
    visible: Boolean,
    isInstalled: Boolean = false,
    onGetDisplayInfo: @Composable (Context) -> GameDisplayInfo,
    onInstall: (List<Int>) -> Unit,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Holds the base game first, when it is found, then each DLC in the order EpicService returns
    // them.
    val allDownloadableGames = remember { mutableStateListOf<EpicGame>() }
    // Keyed by game id. A missing key counts as unselected, because every lookup compares against
    // true.
    val selectedGameIds = remember { mutableStateMapOf<Int, Boolean>() }
    val loading = remember { mutableStateOf(true) }

    // Counts bytes already on disk from an earlier partial download. getInstallSizeInfo adds them
    // to the available space.
    val partialBytes = remember { mutableStateOf(0L) }

    val displayInfo = onGetDisplayInfo(context)
    val gameId = displayInfo.gameId

    // Runs again when visible or isInstalled changes. The clears come first so a rerun does not
    // append duplicate rows to the previous ones. The scroll reset runs in a child coroutine so it
    // does not hold up loading.
    LaunchedEffect(visible, isInstalled) {
        launch { scrollState.animateScrollTo(0) }
        loading.value = true
        allDownloadableGames.clear()
        selectedGameIds.clear()
        partialBytes.value = 0L

        val baseGame = EpicService.getEpicGameOf(gameId)
        if (baseGame != null) {
            // An installed base game gets zero sizes, so it adds nothing to the totals. Otherwise
            // its sizes come from its manifest.
            val baseGameWithSize = if (isInstalled) {
                baseGame.copy(installSize = 0L, downloadSize = 0L)
            } else {
                val sizes = EpicService.fetchManifestSizes(context, baseGame.id)
                baseGame.copy(installSize = sizes.installSize, downloadSize = sizes.downloadSize)
            }
            if (!isInstalled && EpicService.hasPartialDownload(context, gameId)) {
                val installPath = EpicConstants.getGameInstallPath(context, baseGame.appName)
                partialBytes.value = StorageUtils.getFolderSize(installPath)
            }
            allDownloadableGames.add(baseGameWithSize)
            selectedGameIds[baseGameWithSize.id] = true
        }

        // Fetch DLC sizes. For an installed game the selection reflects what is present;
        // otherwise downloadable DLC is preselected as well.
        val dlcs = EpicService.getDLCForGame(gameId)
        // For a game that is not installed, each DLC with any size is preselected. A DLC with both
        // sizes at 0 that is not installed has nothing to download and stays unselected. For an
        // installed game, only DLC already installed is selected.
        for (dlc in dlcs) {
            val sizes = EpicService.fetchManifestSizes(context, dlc.id)
            val dlcWithSize = dlc.copy(installSize = sizes.installSize, downloadSize = sizes.downloadSize)
            allDownloadableGames.add(dlcWithSize)
            selectedGameIds[dlcWithSize.id] =
                if (isInstalled) dlcWithSize.isInstalled
                else dlcWithSize.isInstalled || !dlcWithSize.hasNothingToDownload()
        }

        loading.value = false
    }

    // Locked rows get canInstall false and are left out of select-all. These are the game itself,
    // DLC with nothing to download, and items already present in an installed game.
    fun isLocked(game: EpicGame): Boolean {
        if (game.id == gameId) return true
        if (game.hasNothingToDownload()) return true
        if (isInstalled && game.isInstalled) return true
        return false
    }

    // Path for the stats line: existing install dir for an installed game, default otherwise.
    val installPath = remember(gameId, isInstalled) {
        if (isInstalled) {
            EpicService.getEpicGameOf(gameId)?.let { g ->
                g.installPath.takeIf { it.isNotEmpty() }
                    ?: EpicConstants.getGameInstallPath(context, g.appName)
            } ?: EpicConstants.defaultEpicGamesPath(context)
        } else {
            EpicConstants.defaultEpicGamesPath(context)
        }
    }

    // Example for an installed game: DLC A is installed and selected, DLC B is selected but not
    // installed. Only B's id is returned.
    fun selectedIdsToInstall(): List<Int> {
        val selected = allDownloadableGames.filter { selectedGameIds[it.id] == true }
        val installable = selected.filter { !it.hasNothingToDownload() }
        return installable.filter { isInstalled == false || !it.isInstalled }.map { it.id }
    }

    // Install-size info derived from the list + selection.
    fun getInstallSizeInfo(): InstallSizeInfo {
        var availableBytes = 0L
        try {
            availableBytes = StorageUtils.getAvailableSpace(installPath) + partialBytes.value
        } catch (_: Exception) { }
        val selectedIds = selectedIdsToInstall().toSet()
        val selected = allDownloadableGames.filter { it.id in selectedIds }
        val downloadBytes = selected.sumOf { it.downloadSize }
        val installBytes = selected.sumOf { it.installSize }
        return InstallSizeInfo(
            downloadSize = StorageUtils.formatBinarySize(downloadBytes),
            installSize = StorageUtils.formatBinarySize(installBytes),
            availableSpace = StorageUtils.formatBinarySize(availableBytes),
            installBytes = installBytes,
            availableBytes = availableBytes,
        )
    }

    // Reading selectedGameIds.toMap() here subscribes this composition to every selection change.
    // A new map or a new partialBytes value replaces the derived state.
    val installSizeState = remember(selectedGameIds.toMap(), partialBytes.value) {
        derivedStateOf { getInstallSizeInfo() }
    }

    // The effect and the remembered state above are created even while the dialog is hidden, so
    // the list can load before it is shown.
    if (!visible) return

    val unlocked = allDownloadableGames.filter { !isLocked(it) }
    val unlockedIds = unlocked.map { it.id }
    // allSelected is false when no row is unlocked. Select-all sets every unlocked row to the
    // opposite of allSelected, so a partial selection becomes full.
    val allSelected = unlockedIds.isNotEmpty() && unlockedIds.all { selectedGameIds[it] == true }

    GameContentDialog(
        displayInfo = displayInfo,
        scrollState = scrollState,
        loading = loading.value,
        rows = allDownloadableGames.map { game ->
            GameContentRow(
                productId = game.id.toString(),
                title = game.title,
                downloadSize = game.downloadSize,
                installSize = game.installSize,
                statusLabel = if (game.hasNothingToDownload()) {
                    stringResource(R.string.epic_dlc_no_download)
                } else null,
                alreadyInstalled = isInstalled && game.isInstalled,
                selected = selectedGameIds[game.id] ?: false,
                canInstall = !isLocked(game),
            )
        },
        onToggleRow = { id, checked -> selectedGameIds[id.toInt()] = checked },
        formatSize = { bytes -> StorageUtils.formatBinarySize(bytes) },
        spaceText = installSizeDisplay(context, installSizeState),
        hasEnoughSpace = installButtonEnabled(installSizeState, allDownloadableGames, selectedGameIds, isInstalled),
        onInstallClick = { onInstall(selectedIdsToInstall()) },
        onDismissRequest = onDismissRequest,
        showSelectAll = unlockedIds.isNotEmpty(),
        allSelected = allSelected,
        onSelectAllChanged = {
            val target = !allSelected
            unlockedIds.forEach { id -> selectedGameIds[id] = target }
        },
    )
}

/** A DLC that is not installed and has neither download nor install size, so there is nothing to fetch. */
private fun EpicGame.hasNothingToDownload(): Boolean =
    isDLC && !isInstalled && downloadSize == 0L && installSize == 0L

/**
 * Enabled only when space suffices and at least one selected item is left to install. The filters
 * repeat the rules in selectedIdsToInstall.
 */
private fun installButtonEnabled(
    installSizeState: State<InstallSizeInfo>,
    allDownloadableGames: SnapshotStateList<EpicGame>,
    selectedGameIds: SnapshotStateMap<Int, Boolean>,
    isInstalled: Boolean,
): Boolean {
    // Example: 10 GiB to install against 8 GiB free plus 1 GiB partial, which gives 9 GiB
    // available, so the button stays disabled.
    if (installSizeState.value.availableBytes < installSizeState.value.installBytes) return false
    val toInstall = allDownloadableGames
        .filter { selectedGameIds[it.id] == true }
        .filter { !it.hasNothingToDownload() }
        .filter { isInstalled == false || !it.isInstalled }
    return toInstall.isNotEmpty()
}

/**
 * Fills the shared install-space string with the already formatted download, install and available
 * sizes, in that order.
 */
private fun installSizeDisplay(context: Context, installSizeState: State<InstallSizeInfo>): String {
    return context.getString(
        R.string.steam_install_space,
        installSizeState.value.downloadSize,
        installSizeState.value.installSize,
        installSizeState.value.availableSpace,
    )
}
