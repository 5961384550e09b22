/*
 * Builds the Quick Menu tab for a container's upscaler settings. Each setting is read from
 * NeuralscaleSettings into Compose state, keyed by the container id. A user change updates that
 * state and writes a container extra through persist. Backend, sync, sharpness and anti-throttle
 * changes also call applyLive, while power, spoof and ultra-performance are only persisted. A
 * coroutine reads the status from filesDir once a second, and the status section at the bottom
 * renders it through StatusLine. The backend list is filtered by offered(), and the effective
 * backend chosen from that list decides which rows are shown.
 */
package app.jalmetra.neuralscale

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.QuickMenuSectionHeader
import app.jalmetra.ui.component.SelectorRow
import app.jalmetra.ui.component.QuickMenuAdjustmentRow
import app.jalmetra.ui.component.QuickMenuToggleRow
import app.jalmetra.ui.component.SelectorMenuItem
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.Container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Writes one extra and saves at once, so each change is stored on its own. With a null container
 * it does nothing, and the new value lives only in Compose state. Callers encode every value as a
 * string, such as "1"/"0" or "sync"/"async".
 */
private fun persist(container: Container?, key: String, value: String) {
    if (container == null) return
    container.putExtra(key, value)
    container.saveData()
}

/**
 * Neuralscale controls for the Quick Menu. Each change is stored in the container's extras.
 */
@Composable
fun NeuralscaleQuickMenuTab(
    container: Container?,
    scrollState: ScrollState,
    requester: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The application context and its filesDir are captured once per composition. They are used by
    // the status poll, by applyLive and by the offered() filter.
    val applicationContext = context.applicationContext
    val filesDir = applicationContext.filesDir

    // Keying remember on container?.id re-reads all seven settings when a different container
    // arrives. The expanded flags below are not keyed, so they carry over across a container
    // switch.
    var backend by remember(container?.id) { mutableStateOf(NeuralscaleSettings.backend(container)) }
    var sync by remember(container?.id) { mutableStateOf(NeuralscaleSettings.sync(container)) }
    var sharpness by remember(container?.id) { mutableIntStateOf(NeuralscaleSettings.sharpness(container)) }
    var spoof by remember(container?.id) { mutableStateOf(NeuralscaleSettings.spoof(container)) }
    var power by remember(container?.id) { mutableStateOf(NeuralscaleSettings.power(container)) }
    var ultraPerf by remember(container?.id) { mutableStateOf(NeuralscaleSettings.ultraPerf(container)) }
    var antiThrottle by remember(container?.id) { mutableStateOf(NeuralscaleSettings.antiThrottle(container)) }
    var backendExpanded by remember { mutableStateOf(false) }
    var spoofExpanded by remember { mutableStateOf(false) }
    var powerExpanded by remember { mutableStateOf(false) }

    // Polls the live status once a second.
    var status by remember { mutableStateOf<NeuralscaleSettings.Status?>(null) }
    // The Unit key starts this loop once when the tab enters composition, and it is cancelled when
    // the tab leaves. The loop never ends on its own. The file read runs on Dispatchers.IO so the
    // UI thread is not blocked. status stays null until the first read returns.
    LaunchedEffect(Unit) {
        while (true) {
            status = withContext(Dispatchers.IO) { NeuralscaleSettings.readStatus(filesDir) }
            delay(1000)
        }
    }

    // Each setter calls this after persist, so the container's extras already hold the new value
    // when it runs.
    fun applyLive() = NeuralscaleSettings.applyLive(container, filesDir, applicationContext)

    fun setBackend(key: String) {
        backend = key
        persist(container, "neuralscaleBackend", key)
        applyLive()
    }

    fun setSync(enabled: Boolean) {
        sync = enabled
        persist(container, "neuralscaleSync", if (enabled) "sync" else "async")
        applyLive()
    }

    // The stored value is clamped to 0..100 before it is saved. For example, 100 + 5 becomes 100
    // and 0 - 5 becomes 0.
    fun setSharpness(newValue: Int) {
        sharpness = newValue.coerceIn(0, 100)
        persist(container, "neuralscaleSharpness", sharpness.toString())
        applyLive()
    }

    // These two values key the remember below, so the backend list is filtered again only when the
    // game's API list or the screen size changes.
    val apis = NeuralscaleSettings.gameApisCsv(container)
    val screen = container?.getScreenSize()
    // Offer only the backends NeuralscaleSettings reports as available for this game and screen.
    val backendPairs = remember(apis, screen) {
        // The order of this list sets the menu order, and filter keeps that order.
        listOf(
            "off" to R.string.neuralscale_backend_off,
            "auto" to R.string.neuralscale_backend_auto,
            "fsr3_gpu" to R.string.neuralscale_backend_fsr3,
            "sgsr2_gpu" to R.string.neuralscale_backend_sgsr2,
            "fsr4_1_lite_gpu" to R.string.neuralscale_backend_gpu_lite,
            "fsr4_1_full_gpu" to R.string.neuralscale_backend_gpu_full,
            "fsr4_1_lite_npu" to R.string.neuralscale_backend_npu,
            "fsr4_1_full_npu" to R.string.neuralscale_backend_npu_full,
        ).filter { NeuralscaleSettings.offered(it.first, filesDir, apis, screen) }
    }
    // Keys and labels stay index-aligned: the label at position i belongs to the key at position
    // i.
    val backendKeys = backendPairs.map { it.first }
    val backendLabels = backendPairs.map { stringResource(it.second) }
    // Shown when the game's graphics API cannot be upscaled.
    val noGameApi = NeuralscaleSettings.gameCanUpscale(apis) == false

    // Only keys are persisted; labels are only displayed. The label list must keep the same order
    // as the keys.
    val spoofKeys = listOf("off", "rtx", "rdna4")
    val spoofLabels = listOf(
        stringResource(R.string.neuralscale_spoof_off),
        stringResource(R.string.neuralscale_spoof_dlss),
        stringResource(R.string.neuralscale_spoof_rdna4),
    )

    // Same index pairing as the spoof lists. A stored value outside these four keys is handled at
    // the selector below.
    val powerKeys = listOf("turbo", "balanced", "low", "burst")
    val powerLabels = listOf(
        stringResource(R.string.neuralscale_power_turbo),
        stringResource(R.string.neuralscale_power_balanced),
        stringResource(R.string.neuralscale_power_low),
        stringResource(R.string.neuralscale_power_burst),
    )

    Column(
        modifier = modifier
            .verticalScroll(scrollState)
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        QuickMenuSectionHeader(stringResource(R.string.neuralscale_upscaler))
        // Maps the stored backend through serveBackendFor for this screen. If the result is not
        // offered, it falls back to "fsr4_1_lite_gpu", then to the first offered key. For example,
        // if the stored key is "fsr4_1_full_npu" and it is not offered but lite GPU is, the row
        // shows lite GPU. Only display and gating use this value; the stored key changes only when
        // the user picks an item.
        val effectiveBackend = NeuralscaleSettings.serveBackendFor(backend, screen).takeIf { it in backendKeys }
            ?: "fsr4_1_lite_gpu".takeIf { it in backendKeys }
            ?: backendKeys.first()
        // If effectiveBackend has no index, getOrNull plus orEmpty gives an empty label instead of
        // throwing. The caller's requester goes to this row so outside focus can land on it.
        SelectorRow(
            label = backendLabels.getOrNull(backendKeys.indexOf(effectiveBackend)).orEmpty(),
            accentColor = PluviaTheme.colors.accentPurple,
            expanded = backendExpanded,
            onExpandedChange = { backendExpanded = it },
            modifier = Modifier.fillMaxWidth(),
            requester = requester,
        ) { menuRequester ->
            backendKeys.forEachIndexed { index, key ->
                SelectorMenuItem(
                    accentColor = PluviaTheme.colors.accentPurple,
                    onClick = {
                        backendExpanded = false
                        setBackend(key)
                    },
                    requester = if (key == effectiveBackend) menuRequester else null,
                ) { selectedBackground ->
                    SelectorMenuItemContent(
                        label = backendLabels[index],
                        background = selectedBackground,
                    )
                }
            }
        }

        // The note appears only when gameCanUpscale(apis) is exactly false.
        if (noGameApi) {
            Text(
                text = stringResource(R.string.neuralscale_no_game_api),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            )
        }

        // When the effective backend is "off", every tuning row is hidden, but the status section
        // below is still drawn. The check uses effectiveBackend, so a stored key that falls back
        // to another backend still shows the rows.
        if (effectiveBackend != "off") {
            Spacer(modifier = Modifier.height(8.dp))
            // fraction maps 0..100 onto 0..1; for example, 35 gives 0.35. Each press moves the
            // value by 5, and setSharpness clamps it.
            QuickMenuAdjustmentRow(
                label = stringResource(R.string.neuralscale_sharpness),
                valueText = sharpness.toString(),
                fraction = sharpness / 100f,
                onDecrease = {
                    setSharpness(sharpness - 5)
                },
                onIncrease = {
                    setSharpness(sharpness + 5)
                },
                accentColor = PluviaTheme.colors.accentPurple,
            )

            // Anti-throttle only applies to the auto backend.
            if (backend == "auto") {
                // This checks the stored backend rather than effectiveBackend, so the row follows
                // the user's "auto" pick even when serveBackendFor maps it to another key. onClick
                // flips the state before persisting, so the saved "1"/"0" matches the new checked
                // value.
                Spacer(modifier = Modifier.height(8.dp))
                QuickMenuToggleRow(
                    label = stringResource(R.string.neuralscale_anti_throttle),
                    checked = antiThrottle,
                    description = stringResource(R.string.neuralscale_anti_throttle_description),
                    accentColor = PluviaTheme.colors.accentPurple,
                    onClick = {
                        antiThrottle = !antiThrottle
                        persist(container, "neuralscaleAntiThrottle", if (antiThrottle) "1" else "0")
                        applyLive()
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Sync, power and ultra-performance settings only apply to NPU backends.
            if (NeuralscaleSettings.isNpu(effectiveBackend)) {
                // The NPU rows are gated on the effective key, so they disappear if the stored NPU
                // key falls back to a non-NPU one.
                Spacer(modifier = Modifier.height(8.dp))
                // setSync stores "sync" or "async" and applies it live.
                QuickMenuToggleRow(
                    label = stringResource(R.string.neuralscale_sync),
                    checked = sync,
                    description = stringResource(R.string.neuralscale_sync_description),
                    accentColor = PluviaTheme.colors.accentPurple,
                    onClick = {
                        setSync(!sync)
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(modifier = Modifier.height(8.dp))
                QuickMenuSectionHeader(stringResource(R.string.neuralscale_power))
                // indexOf returns -1 for an unknown stored value. coerceAtLeast(0) then shows the
                // first label, turbo, and leaves the stored value as it is. Choosing an item only
                // persists it; applyLive is not called, and the description is the next-launch
                // string.
                SelectorRow(
                    label = powerLabels[powerKeys.indexOf(power).coerceAtLeast(0)],
                    accentColor = PluviaTheme.colors.accentPurple,
                    expanded = powerExpanded,
                    onExpandedChange = { powerExpanded = it },
                    modifier = Modifier.fillMaxWidth(),
                    description = stringResource(R.string.neuralscale_next_launch),
                ) { menuRequester ->
                    powerKeys.forEachIndexed { index, key ->
                        SelectorMenuItem(
                            accentColor = PluviaTheme.colors.accentPurple,
                            onClick = {
                                powerExpanded = false
                                power = key
                                persist(container, "neuralscalePower", key)
                            },
                            requester = if (key == power) menuRequester else null,
                        ) { selectedBackground ->
                            SelectorMenuItemContent(
                                label = powerLabels[index],
                                background = selectedBackground,
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // Same pattern as anti-throttle: flip, then persist "1"/"0". Like power, it is not
                // applied live.
                QuickMenuToggleRow(
                    label = stringResource(R.string.neuralscale_ultraperf),
                    checked = ultraPerf,
                    description = stringResource(R.string.neuralscale_next_launch),
                    accentColor = PluviaTheme.colors.accentPurple,
                    onClick = {
                        ultraPerf = !ultraPerf
                        persist(container, "neuralscaleUltraPerf", if (ultraPerf) "1" else "0")
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            QuickMenuSectionHeader(stringResource(R.string.neuralscale_spoof))
            // An unknown stored spoof value shows the "off" label through the same
            // coerceAtLeast(0) fallback. Choosing an item persists it without calling applyLive.
            SelectorRow(
                label = spoofLabels[spoofKeys.indexOf(spoof).coerceAtLeast(0)],
                accentColor = PluviaTheme.colors.accentPurple,
                expanded = spoofExpanded,
                onExpandedChange = { spoofExpanded = it },
                modifier = Modifier.fillMaxWidth(),
                description = stringResource(R.string.neuralscale_next_launch),
            ) { menuRequester ->
                spoofKeys.forEachIndexed { index, key ->
                    SelectorMenuItem(
                        accentColor = PluviaTheme.colors.accentPurple,
                        onClick = {
                            spoofExpanded = false
                            spoof = key
                            persist(container, "neuralscaleSpoof", key)
                        },
                        requester = if (key == spoof) menuRequester else null,
                    ) { selectedBackground ->
                        SelectorMenuItemContent(
                            label = spoofLabels[index],
                            background = selectedBackground,
                        )
                    }
                }
            }
        }

        // Status is shown for every backend, including off.
        Spacer(modifier = Modifier.height(12.dp))
        QuickMenuSectionHeader(stringResource(R.string.neuralscale_status))
        // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null in
        // the else branch.
        val current = status
        if (current == null) {
            Text(
                text = stringResource(R.string.neuralscale_status_none),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        } else {
            // An empty backendTag falls back to the quality string.
            StatusLine(
                label = stringResource(R.string.neuralscale_status_backend),
                value = current.backendTag.ifEmpty { current.quality },
            )
            StatusLine(
                label = stringResource(R.string.neuralscale_status_frame),
                value = "${current.render} → ${current.output}",
            )
            // The time is converted from microseconds to milliseconds with two decimals; for
            // example, 4250 gives "4.25 ms". format uses the default locale, so the decimal
            // separator can be a comma.
            StatusLine(
                label = stringResource(R.string.neuralscale_status_gpu),
                value = "%.2f ms".format(current.gpuUs / 1000f),
            )
            // NPU time is only listed when the status reports an NPU backend.
            if (current.npu) {
                StatusLine(
                    label = stringResource(R.string.neuralscale_status_npu),
                    value = "%.2f ms".format(current.htpUs / 1000f),
                )
            }
            StatusLine(
                label = stringResource(R.string.neuralscale_status_dispatches),
                value = current.dispatches.toString(),
            )
            // The reason text is shown only while the status is active; otherwise the idle string
            // replaces it.
            StatusLine(
                label = stringResource(R.string.neuralscale_status_reason),
                value = if (current.active) current.reason
                else stringResource(R.string.neuralscale_status_idle),
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
    }

}

@Composable
private fun StatusLine(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right. Top alignment keeps
    // both aligned to their first line if either one wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = value, style = MaterialTheme.typography.bodySmall)
    }
}
