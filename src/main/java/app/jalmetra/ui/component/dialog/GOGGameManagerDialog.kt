/*
 * Builds the GOG install dialog. While it is visible, a coroutine loads the game entry, the free
 * space at the install path and the DLC options off the main thread, then seeds the per-DLC
 * selection map. Each recomposition then works out the size totals, the space check and the row
 * list from that state and passes them to GameContentDialog. Retry restarts the loading effect,
 * and Install sends the chosen DLC ids through onInstall.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.GOGGame
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.gog.GogDlcKind
import app.jalmetra.service.gog.GogDlcOption
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.utils.StorageUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * GOG install dialog: base game plus an optional DLC list, with install-on-launch for [GogDlcKind.INSTALLER].
 */
@Composable
fun GOGGameManagerDialog(
    visible: Boolean,
    baseInstalled: Boolean,
    onGetDisplayInfo: @Composable (Context) -> GameDisplayInfo,
    onGetLanguage: () -> String,
    onInstall: (selectedDlcIds: Set<String>) -> Unit,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val displayInfo = onGetDisplayInfo(context)
    val gameId = displayInfo.gameId.toString()

    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Only acts as a restart key for the LaunchedEffect below, and onRetry increments it.
    val retryKey = remember { mutableIntStateOf(0) }

    val baseGame = remember { mutableStateOf<GOGGame?>(null) }
    val availableSpace = remember { mutableLongStateOf(0L) }
    val dlcOptions = remember { mutableStateOf<List<GogDlcOption>>(emptyList()) }
    val contentTotals = remember { mutableStateOf(0L to 0L) } // base download, base install
    // Keyed by productId. Every check compares the entry with == true, so a missing key counts as
    // unselected.
    val selected = remember { mutableStateMapOf<String, Boolean>() }

    LaunchedEffect(visible, retryKey.intValue) {
        // The effect is keyed on visible, so hiding the dialog cancels a running load. A hidden
        // dialog keeps the previous state until it is shown again.
        if (!visible) return@LaunchedEffect
        loading.value = true
        loadError.value = null
        launch { scrollState.animateScrollTo(0) }

        // Game entry, free space and DLC options are all resolved off the main thread
        val (game, storageBytes, optionsResult) = withContext(Dispatchers.IO) {
            val path = GOGService.getInstallPath(gameId) ?: GOGConstants.defaultGOGGamesPath
            // If the free space cannot be read, the value falls back to 0, so hasEnoughSpace fails
            // unless the total install size is also 0.
            val availableBytes = try {
                StorageUtils.getAvailableSpaceForUncreatedPath(path)
            } catch (_: Exception) {
                0L
            }
            val options = try {
                GOGService.getDlcOptions(context, gameId, onGetLanguage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            Triple(GOGService.getGOGGameOf(gameId), availableBytes, options)
        }

        baseGame.value = game
        availableSpace.longValue = storageBytes
        val contentOptions = optionsResult.getOrNull()
        dlcOptions.value = contentOptions?.dlcs.orEmpty()
        contentTotals.value = contentOptions?.let { it.baseDownloadSize to it.baseInstallSize } ?: (0L to 0L)
        // A null message becomes an empty string, so an error without a message still leaves
        // loadError non-null and still blocks the dialog.
        loadError.value = optionsResult.exceptionOrNull()?.let { it.message ?: "" }

        selected.clear()
        // Installed options and selectable options start checked. Options that are neither start
        // unchecked.
        dlcOptions.value.forEach { option ->
            selected[option.productId] = option.installed || (isSelectable(option))
        }
        loading.value = false
    }

    val selectableOptions = dlcOptions.value.filter { isSelectable(it) && !it.installed }
    val allSelectableSelected = selectableOptions.isNotEmpty() &&
        selectableOptions.all { selected[it.productId] == true }
    val selectedDlcs = dlcOptions.value.filter { option ->
        isSelectable(option) && !option.installed && selected[option.productId] == true
    }
    val unsupported = dlcOptions.value.filter { it.kind == GogDlcKind.UNKNOWN }

    val baseDownload = if (!baseInstalled) {
        // Positive totals from the DLC lookup win over the game entry. For example, totals of (0,
        // 0) and a game downloadSize of 500 give 500.
        contentTotals.value.first.takeIf { it > 0L } ?: baseGame.value?.downloadSize ?: 0L
    } else {
        0L
    }
    val baseInstall = if (!baseInstalled) {
        contentTotals.value.second.takeIf { it > 0L } ?: baseGame.value?.installSize ?: 0L
    } else {
        0L
    }

    val totalDownloadSize = baseDownload +
        selectedDlcs.sumOf { it.downloadSize }
    // Each item counts the larger of its install and download sizes. A base download of 3 GB with
    // an install of 2 GB counts 3 GB, and a DLC with an install of 1 GB and a download of 1.5 GB
    // adds 1.5 GB, for 4.5 GB in total.
    val totalInstallSize = maxOf(baseInstall, baseDownload) +
        selectedDlcs.sumOf { maxOf(it.installSize, it.downloadSize) }

    val hasEnoughSpace = availableSpace.longValue >= totalInstallSize
    // Once the base game is installed, there must be at least one newly selected DLC to install.
    val canInstall = hasEnoughSpace && (!baseInstalled || selectedDlcs.isNotEmpty())

    // All remembered state and the effect are set up before this point, so the load runs even
    // though nothing is drawn while the dialog is hidden.
    if (!visible) return

    // A load error takes priority over the list of unresolved DLC titles in the blocked message.
    val blockedSummary = loadError.value
        ?: unsupported.takeIf { it.isNotEmpty() }?.joinToString { it.title }
    // The base game row is always shown as selected and can never be toggled.
    val baseRow = GameContentRow(
        productId = gameId,
        title = displayInfo.name,
        downloadSize = baseDownload,
        installSize = baseInstall,
        alreadyInstalled = baseInstalled,
        selected = true,
        canInstall = false,
    )
    val rows = buildList {
        add(baseRow)
        dlcOptions.value.forEach { option ->
            add(
                GameContentRow(
                    productId = option.productId,
                    title = option.title,
                    downloadSize = option.downloadSize,
                    installSize = option.installSize,
                    statusLabel = when {
                        option.kind == GogDlcKind.NONE -> stringResource(R.string.gog_dlc_not_installable)
                        option.kind == GogDlcKind.UNKNOWN -> stringResource(R.string.gog_dlc_unresolved)
                        // Installer DLC that is not installed yet is labelled as installing on
                        // launch. Once installed, it shows no label.
                        option.kind == GogDlcKind.INSTALLER -> if (option.installed) null else stringResource(R.string.gog_dlc_installs_on_launch)
                        else -> null
                    },
                    alreadyInstalled = option.installed,
                    selected = selected[option.productId] == true,
                    canInstall = isSelectable(option) && !option.installed,
                )
            )
        }
    }

    GameContentDialog(
        displayInfo = displayInfo,
        scrollState = scrollState,
        loading = loading.value,
        rows = rows,
        onToggleRow = { productId, checked -> selected[productId] = checked },
        formatSize = { StorageUtils.formatBinarySize(it) },
        spaceText = stringResource(
            R.string.steam_install_space,
            StorageUtils.formatBinarySize(totalDownloadSize),
            StorageUtils.formatBinarySize(totalInstallSize),
            StorageUtils.formatBinarySize(availableSpace.longValue),
        ),
        hasEnoughSpace = canInstall,
        onInstallClick = {
            val dlcIds = dlcOptions.value
                .filter { it.installed || (isSelectable(it) && selected[it.productId] == true) }
                .map { it.productId }
                .toSet()
            onInstall(dlcIds)
        },
        onDismissRequest = onDismissRequest,
        blockedMessage = blockedSummary?.let { stringResource(R.string.gog_dlc_load_failed, it) },
        onRetry = { retryKey.intValue += 1 },
        showSelectAll = selectableOptions.isNotEmpty(),
        allSelected = allSelectableSelected,
        onSelectAllChanged = {
            val newValue = !allSelectableSelected
            selectableOptions.forEach { option -> selected[option.productId] = newValue }
        },
    )
}

/**
 * An option counts as selectable only if it is marked installable and its kind is not UNKNOWN.
 */
private fun isSelectable(option: GogDlcOption): Boolean =
    option.installable && option.kind != GogDlcKind.UNKNOWN
