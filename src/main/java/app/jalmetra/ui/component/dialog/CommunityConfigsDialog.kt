package app.jalmetra.ui.component.dialog

import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.api.CommunityConfigApiException
import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame
import app.jalmetra.api.SuggestionConfigKeys
import app.jalmetra.api.communityIdentityKey
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils
import com.caltania.core.envvars.EnvVars
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Whose runs the community configs dialog lists: this device's, this GPU's, or those of GPUs like it. */
enum class CommunityHardwareScope(val wireId: String, @StringRes val label: Int) {
    CURRENT_DEVICE("device", R.string.community_config_scope_device),
    CURRENT_GPU("gpu", R.string.community_config_scope_gpu),
    COMPATIBLE_GPUS("compatible", R.string.community_config_scope_compatible),
}

/** What applying a community config writes besides its settings. */
data class CommunityConfigApplyOptions(
    val applyLaunchArguments: Boolean,
    val applyEnvironmentVariables: Boolean,
)

/**
 * The community-shared configs of the game whose container is [appId], named [gameName]: a paged
 * list in the chosen order and hardware scope. A run opens its preview, whose Apply writes the
 * config into the game's container.
 */
@Composable
fun CommunityConfigsDialog(appId: String, gameName: String, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val service = remember { CommunityConfigService() }
    val sort = remember { mutableStateOf(CommunityConfigSort.TOP_RATED) }
    val hardwareScope = remember { mutableStateOf(CommunityHardwareScope.CURRENT_DEVICE) }
    val resolvedGame = remember { mutableStateOf<CommunityGame?>(null) }
    val detectedDevices = remember { mutableStateOf<List<CommunityConfigDevice>>(emptyList()) }
    val detectedGpu = remember { mutableStateOf("") }
    val total = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val lookupKey = remember { mutableIntStateOf(0) }
    val configRefreshKey = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val requestGeneration = remember { mutableIntStateOf(0) }
    val currentPage = remember { mutableIntStateOf(0) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val runs = remember { mutableStateOf<List<CommunityConfigRun>>(emptyList()) }
    val selectedRun = remember { mutableStateOf<CommunityConfigRun?>(null) }

    // The game and this device, looked up on opening and again when a failed lookup is retried.
    LaunchedEffect(lookupKey.intValue) {
        loading.value = true
        errorMessage.value = null
        detectedGpu.value = fetchRenderer(context)
        try {
            val game = service.findGame(appId, gameName, Build.MODEL, detectedGpu.value)
            detectedDevices.value = game?.devices.orEmpty()
            // Without entries for this device, the list starts at the narrowest scope there is.
            if (detectedDevices.value.isEmpty() && hardwareScope.value == CommunityHardwareScope.CURRENT_DEVICE) {
                hardwareScope.value = if (detectedGpu.value.isNotBlank()) {
                    CommunityHardwareScope.CURRENT_GPU
                } else {
                    CommunityHardwareScope.COMPATIBLE_GPUS
                }
            }
            resolvedGame.value = game
            if (game == null) loading.value = false
        } catch (e: CommunityConfigApiException) {
            errorMessage.value = e.message
            loading.value = false
        }
    }
    // The first page, again whenever the game, the order, the scope or a refresh asks for it.
    LaunchedEffect(resolvedGame.value, sort.value, hardwareScope.value, configRefreshKey.intValue) {
        if (resolvedGame.value == null) return@LaunchedEffect
        requestGeneration.intValue += 1
        runs.value = emptyList()
        currentPage.intValue = 0
        hasMore.value = false
        loadingMore.value = false
        loading.value = true
        loadMore(
            coroutineScope, resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope,
            detectedGpu, detectedDevices, currentPage, service, context, errorMessage, runs, total,
        )
        snapshotFlow { loadingMore.value }.first { !it }
        loading.value = false
    }

    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val snackbarHost = rememberDialogSnackbarHost()
        Scaffold(
            topBar = { CommunityConfigsDialogTopBar(onDismissRequest, service, configRefreshKey, loading, loadingMore)() },
            snackbarHost = { SnackbarHost(snackbarHost) },
        ) { padding ->
            CommunityConfigsDialogContent(
                gameName, sort, hardwareScope, resolvedGame, detectedDevices, detectedGpu, total, loading,
                loadingMore, lookupKey, service, configRefreshKey, hasMore, requestGeneration, currentPage,
                coroutineScope, errorMessage, runs, context, selectedRun,
            )(padding)
        }
    }
    selectedRun.value?.let { run ->
        val canApply = remember(appId) { ContainerUtils.hasContainer(context, appId) }
        CommunityConfigPreviewDialog(run, canApply, onDismiss = { selectedRun.value = null }) { options ->
            coroutineScope.launch {
                val applied = applyCommunityConfig(context, appId, run, options)
                SnackbarManager.show(
                    context.getString(if (applied) R.string.community_config_applied else R.string.community_config_apply_failed),
                )
                if (applied) selectedRun.value = null
            }
        }
    }
}

/**
 * Loads the page after [currentPage] of the resolved game's runs, in the chosen order and scope,
 * and adds it to [runs]. An answer to an older request (the order or scope changed since) is
 * dropped; a failure leaves its message in [errorMessage].
 */
internal fun loadMore(
    scope: CoroutineScope,
    resolvedGame: MutableState<CommunityGame?>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    requestGeneration: MutableIntState,
    sort: MutableState<CommunityConfigSort>,
    hardwareScope: MutableState<CommunityHardwareScope>,
    detectedGpu: MutableState<String>,
    detectedDevices: MutableState<List<CommunityConfigDevice>>,
    currentPage: MutableIntState,
    service: CommunityConfigService,
    context: Context,
    errorMessage: MutableState<String?>,
    runs: MutableState<List<CommunityConfigRun>>,
    total: MutableIntState,
) {
    val game = resolvedGame.value ?: return
    if (loadingMore.value) return
    val generation = requestGeneration.intValue
    val model = detectedDevices.value.firstOrNull()?.model ?: Build.MODEL
    loadingMore.value = true
    errorMessage.value = null
    scope.launch {
        try {
            val page = service.runs(game, sort.value, currentPage.intValue + 1, hardwareScope.value.wireId, model, detectedGpu.value)
            if (generation != requestGeneration.intValue) return@launch
            runs.value = (runs.value + page.runs).distinctBy { it.communityIdentityKey() }
            currentPage.intValue = page.page
            hasMore.value = page.hasMore
            total.intValue = page.total
        } catch (e: CommunityConfigApiException) {
            if (generation == requestGeneration.intValue) {
                errorMessage.value = e.message ?: context.getString(R.string.community_config_error)
            }
        } finally {
            if (generation == requestGeneration.intValue) loadingMore.value = false
        }
    }
}

/**
 * Writes [run]'s config into the game's container: the settings a container takes from a config,
 * and, as [options] say, its environment variables one by one and its launch arguments. False when
 * the game has no container or the container refused the settings.
 */
internal suspend fun applyCommunityConfig(
    context: Context,
    appId: String,
    run: CommunityConfigRun,
    options: CommunityConfigApplyOptions,
): Boolean {
    if (!ContainerUtils.hasContainer(context, appId)) return false
    val container = ContainerUtils.getContainer(context, appId)
    val edits = (SuggestionConfigKeys.APPLICABLE_CONFIG_KEYS - "envVars")
        .filter { it in run.config }
        .map { SupportSuggestionApplier.Edit(it, null, run.configString(it)) }
        .toMutableList()
    if (options.applyEnvironmentVariables) {
        val vars = EnvVars(run.configString("envVars"))
        for (name in vars) edits += SupportSuggestionApplier.Edit("envVars", name, vars.get(name))
    }
    if (options.applyLaunchArguments && "execArgs" in run.config) {
        container.putExtra("execArgs", run.configString("execArgs"))
    }
    val data = ContainerUtils.toContainerData(container)
    return SupportSuggestionApplier.applyEdits(context, container, data, edits, { _, _ -> }, {}, "community config") ==
        SupportSuggestionApplier.Result.Done
}

/** The game, this device and its GPU, and how many configs were shared. */
@Composable
internal fun CommunityConfigHeader(gameName: String, deviceName: String, gpuName: String, total: Int) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(gameName, style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.community_config_device, deviceName), style = MaterialTheme.typography.bodySmall)
        if (gpuName.isNotBlank()) Text(stringResource(R.string.community_config_gpu, gpuName), style = MaterialTheme.typography.bodySmall)
        Text(pluralStringResource(R.plurals.community_config_count, total, total), style = MaterialTheme.typography.bodySmall)
    }
}

/** The order and hardware choices, offering the device and GPU scopes only when they were detected. */
@Composable
internal fun CommunityConfigControls(
    sort: CommunityConfigSort,
    hardwareScope: CommunityHardwareScope,
    hasDeviceCriterion: Boolean,
    hasGpuCriterion: Boolean,
    enabled: Boolean,
    onSortChange: (CommunityConfigSort) -> Unit,
    onHardwareScopeChange: (CommunityHardwareScope) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        CommunityConfigControlsContent(
            sort, enabled, onSortChange, hardwareScope, hasDeviceCriterion, hasGpuCriterion, onHardwareScopeChange,
        )(Modifier.fillMaxWidth())
    }
}

@Composable
internal fun CommunitySortControl(
    sort: CommunityConfigSort,
    enabled: Boolean,
    onSortChange: (CommunityConfigSort) -> Unit,
    modifier: Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CommunityConfigSort.entries.forEach {
            FilterChip(it == sort, { onSortChange(it) }, { Text(stringResource(it.label)) }, enabled = enabled)
        }
    }
}

@Composable
internal fun CommunityHardwareControl(
    hardwareScope: CommunityHardwareScope,
    deviceAvailable: Boolean,
    gpuAvailable: Boolean,
    enabled: Boolean,
    onHardwareScopeChange: (CommunityHardwareScope) -> Unit,
    modifier: Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CommunityHardwareScope.entries.forEach {
            val available = when (it) {
                CommunityHardwareScope.CURRENT_DEVICE -> deviceAvailable
                CommunityHardwareScope.CURRENT_GPU -> gpuAvailable
                CommunityHardwareScope.COMPATIBLE_GPUS -> true
            }
            FilterChip(
                it == hardwareScope,
                { onHardwareScopeChange(it) },
                { Text(stringResource(it.label)) },
                enabled = enabled && available,
            )
        }
    }
}

/** A failed load: its [message] and a retry. */
@Composable
internal fun CommunityConfigError(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.community_config_error), style = MaterialTheme.typography.titleSmall)
        Text(message, style = MaterialTheme.typography.bodySmall, color = PluviaTheme.colors.textMuted)
        RingButton(onClick = onRetry, modifier = Modifier.padding(top = 8.dp)) { Text(stringResource(R.string.retry)) }
    }
}

/** No runs in this scope: widen the hardware scope, or look at the service's next page. */
@Composable
internal fun CommunityConfigEmptyState(
    hardwareScope: CommunityHardwareScope,
    hasGpuCriterion: Boolean,
    hasMore: Boolean,
    loadingMore: Boolean,
    onAutoDetect: () -> Unit,
    onFetchMoreRemote: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.community_config_empty), style = MaterialTheme.typography.bodyMedium)
        if (hardwareScope != CommunityHardwareScope.COMPATIBLE_GPUS) {
            RingButton(onClick = onAutoDetect, modifier = Modifier.padding(top = 8.dp)) {
                Text(stringResource(if (hasGpuCriterion) R.string.community_config_widen else R.string.community_config_scope_compatible))
            }
        }
        if (hasMore) {
            RingButton(onClick = onFetchMoreRemote, enabled = !loadingMore, modifier = Modifier.padding(top = 8.dp)) {
                Text(stringResource(R.string.community_config_load_more))
            }
        }
    }
}

/** One shared run: its device, GPU, frame rate, rating and notes. */
@Composable
internal fun CommunityConfigListItem(run: CommunityConfigRun, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp)) {
        Text(listOf(run.device.model, run.device.gpu).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.titleSmall)
        Text(
            listOfNotNull(
                run.averageFps?.let { stringResource(R.string.community_config_run_fps, it.roundToInt()) },
                stringResource(R.string.community_config_run_rating, run.rating),
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
        if (run.notes.isNotBlank()) Text(run.notes, style = MaterialTheme.typography.bodySmall, color = PluviaTheme.colors.textMuted)
    }
}

/** A run's settings, with the choice to apply its launch arguments and environment variables too. */
@Composable
internal fun CommunityConfigPreviewDialog(
    run: CommunityConfigRun,
    canApply: Boolean,
    onDismiss: () -> Unit,
    onApply: (CommunityConfigApplyOptions) -> Unit,
) {
    val launchArguments = remember(run) { mutableStateOf(true) }
    val environment = remember(run) { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(listOf(run.device.model, run.device.gpu).filter { it.isNotBlank() }.joinToString(" · ")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                run.config.keys.forEach { Text("$it = ${run.configString(it)}", style = MaterialTheme.typography.bodySmall) }
                listOf(
                    R.string.community_config_apply_launch_arguments to launchArguments,
                    R.string.community_config_apply_environment to environment,
                ).forEach { (label, state) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(label), Modifier.weight(1f))
                        Switch(state.value, { state.value = it })
                    }
                }
            }
        },
        confirmButton = { CommunityConfigPreviewDialogApplyButton(onApply, launchArguments, environment, canApply)() },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}
