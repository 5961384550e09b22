/*
 * Renders the body of the community configs dialog. A header and the sort and hardware controls
 * sit on top, and below them the panel shows a spinner, an error, an empty state or a paged list
 * of runs. The class keeps no state of its own: every value it reads or writes is a MutableState
 * passed in by the caller. Changes made here (sort, scope, retry counters) act through whoever
 * observes those states. Paging work goes to helper objects that get the same states plus the
 * scope, service and context.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.os.Build

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.jalmetra.api.CommunityConfigDevice
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.api.CommunityConfigService
import app.jalmetra.api.CommunityConfigSort
import app.jalmetra.api.CommunityGame
import app.jalmetra.api.communityIdentityKey
import app.jalmetra.ui.theme.PluviaTheme

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor holds the state holders themselves, not their values, so one instance reads
 * current values on every recomposition and its lambdas write back into the caller's state.
 */
class CommunityConfigsDialogContent(
    private val gameName: String,
    private val sort: MutableState<CommunityConfigSort>,
    private val hardwareScope: MutableState<CommunityHardwareScope>,
    private val resolvedGame: MutableState<CommunityGame?>,
    private val detectedDevices: MutableState<List<CommunityConfigDevice>>,
    private val detectedGpu: MutableState<String>,
    private val total: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val lookupKey: MutableIntState,
    private val service: CommunityConfigService,
    private val configRefreshKey: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val requestGeneration: MutableIntState,
    private val currentPage: MutableIntState,
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val runs: MutableState<List<CommunityConfigRun>>,
    private val context: Context,
    private val selectedRun: MutableState<CommunityConfigRun?>,
) {

    /**
     * As an operator, an instance is called like a composable function, for example
     * content(padding). The given padding goes on the outer column.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The resolved game's name is preferred over the name passed in. With no detected
                // device, the device label is manufacturer and model joined by a space and
                // trimmed, so a blank part leaves no stray space at the edge.
                CommunityConfigHeader(
                    gameName = resolvedGame.value?.name ?: gameName,
                    deviceName = detectedDevices.value.firstOrNull()?.model
                        ?: listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                    gpuName = detectedGpu.value,
                    total = total.intValue,
                )
                // Controls are disabled during both the first load and paged loads. The two
                // criterion flags say whether a detected device list or a non-blank GPU string
                // exists.
                CommunityConfigControls(
                    sort = sort.value,
                    hardwareScope = hardwareScope.value,
                    hasDeviceCriterion = detectedDevices.value.isNotEmpty(),
                    hasGpuCriterion = detectedGpu.value.isNotBlank(),
                    enabled = !loading.value && !loadingMore.value,
                    onSortChange = { sort.value = it },
                    onHardwareScopeChange = { hardwareScope.value = it },
                )
                HorizontalDivider()

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Branch order matters. Loading hides everything else. A full-panel error
                    // shows only while no runs are loaded; once runs exist, an error appears as a
                    // row at the end of the list instead.
                    when {
                        loading.value -> CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = PluviaTheme.progressColor,
                        )

                        // Retry depends on progress. If the game was never resolved, bumping
                        // lookupKey repeats the lookup. Otherwise the config step is repeated.
                        errorMessage.value != null && runs.value.isEmpty() -> CommunityConfigError(
                            message = errorMessage.value.orEmpty(),
                            onRetry = {
                                if (resolvedGame.value == null) lookupKey.intValue += 1
                                else {
                                    // The service cache is cleared before configRefreshKey
                                    // changes, so the clear has already happened when anything
                                    // reacting to the key runs.
                                    service.clearConfigCache()
                                    configRefreshKey.intValue += 1
                                }
                            },
                            modifier = Modifier
                                .align(Alignment.Center)
                                .verticalScroll(rememberScrollState()),
                        )

                        // This branch is reached with no runs and no error. The empty state still
                        // gets hasMore and loadingMore, so it can offer a remote fetch through the
                        // same paging helper.
                        runs.value.isEmpty() -> CommunityConfigEmptyState(
                            hardwareScope = hardwareScope.value,
                            hasGpuCriterion = detectedGpu.value.isNotBlank(),
                            hasMore = hasMore.value,
                            loadingMore = loadingMore.value,
                            onAutoDetect = {
                                hardwareScope.value =
                                    if (hardwareScope.value == CommunityHardwareScope.CURRENT_DEVICE && detectedGpu.value.isNotBlank()) {
                                        // Auto-detect widens the scope one step. CURRENT_DEVICE
                                        // with a non-blank GPU becomes CURRENT_GPU.
                                        CommunityHardwareScope.CURRENT_GPU
                                    } else {
                                        // Every other case becomes COMPATIBLE_GPUS, including
                                        // CURRENT_DEVICE with a blank GPU and a scope that is
                                        // already CURRENT_GPU.
                                        CommunityHardwareScope.COMPATIBLE_GPUS
                                    }
                            },
                            onFetchMoreRemote = LoadMoreRef1(
                                coroutineScope, resolvedGame, loadingMore, hasMore, requestGeneration, sort,
                                hardwareScope, detectedGpu, detectedDevices, currentPage, service, context,
                                errorMessage, runs, total,
                            ),
                            modifier = Modifier.align(Alignment.Center)
                                .verticalScroll(rememberScrollState()),
                        )

                        else -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Each row is keyed by the run's community identity key, which
                            // LazyColumn needs to be unique, so rows keep their state when pages
                            // are appended. The key lambda reads runs.value at the time it is
                            // called.
                            items(runs.value.size, key = { index -> runs.value[index].communityIdentityKey() }) { index ->
                                CommunityConfigRunItem(
                                    items = runs.value,
                                    selectedRun = selectedRun,
                                )(this, index)
                            }
                            // At most one trailing row is added. The error row comes first, and
                            // neither row appears when there is no error and hasMore is false.
                            if (errorMessage.value != null) {
                                // While an error is set, this row takes the place of load-more.
                                // Its retry makes the same loadMore call as load-more.
                                item(key = "pagination-error") {
                                    // The error row gets the same states, service, scope and
                                    // context as the load-more row.
                                    with(
                                        ErrorItemContent(
                                            resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope,
                                            detectedGpu, detectedDevices, currentPage, coroutineScope, errorMessage,
                                            service, runs, total, context,
                                        ),
                                    ) { invoke() }
                                }
                            } else if (hasMore.value) {
                                // The fixed key must not match any run's identity key.
                                item(key = "load-more") {
                                    // The helper is built with the lazy item scope, so it can lay
                                    // itself out as a list row.
                                    ReloadConfigsItem(
                                        resolvedGame, loadingMore, hasMore, requestGeneration, sort, hardwareScope,
                                        detectedGpu, detectedDevices, currentPage, coroutineScope, errorMessage,
                                        service, runs, total, context,
                                    )(this)
                                }
                            }
                        }
                    }
                }
            }
    }
}
