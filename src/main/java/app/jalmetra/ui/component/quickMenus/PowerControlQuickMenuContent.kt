package app.jalmetra.ui.component.quickMenus

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.powercontrol.PowerControlUiState
import app.jalmetra.powercontrol.PowerProfile
import app.jalmetra.ui.component.QuickMenuAdjustmentRow
import app.jalmetra.ui.component.QuickMenuChoiceChip
import app.jalmetra.ui.component.QuickMenuSectionHeader
import app.jalmetra.ui.component.QuickMenuToggleRow
import app.jalmetra.ui.theme.PluviaTheme

/**
 * The power tab's rows: the power switches, the profiles to choose, the CPU governor and the CPU's
 * frequency range (stepped through the frequencies the kernel lists), and the GPU's and bus's
 * power levels where the kernel lets the app set them. The auto-tuning strategy and per-cluster
 * frequencies have their actions here for the rows that show them.
 */
@Composable
fun PowerControlQuickMenuContent(
    modifier: Modifier,
    uiState: PowerControlUiState,
    driverSupported: Boolean,
    requester: FocusRequester?,
    onAdaptiveFpsChanged: (Boolean) -> Unit,
    onPowerControlChanged: (Boolean) -> Unit,
    onFanControlChanged: (Boolean) -> Unit,
    onGamePinningChanged: (Boolean) -> Unit,
    onAutoTuningChanged: (Boolean) -> Unit,
    onPerClusterChanged: (Boolean) -> Unit,
    onStrategyChanged: (String) -> Unit,
    onProfileSelected: (PowerProfile) -> Unit,
    onGovernorSelected: (String) -> Unit,
    onMinFrequencyIndex: (Int) -> Unit,
    onMaxFrequencyIndex: (Int) -> Unit,
    onMinGpuLevel: (Int) -> Unit,
    onMaxGpuLevel: (Int) -> Unit,
    onMinBusLevel: (Int) -> Unit,
    onMaxBusLevel: (Int) -> Unit,
) {
    val accent = PluviaTheme.colors.accentCyan
    val focus = if (requester != null) Modifier.focusRequester(requester) else Modifier
    Column(modifier.verticalScroll(rememberScrollState())) {
        val state = uiState as? PowerControlUiState.Success
        if (!driverSupported || state == null) {
            Text(
                stringResource(if (driverSupported) R.string.power_loading else R.string.power_unsupported),
                color = PluviaTheme.colors.textMuted,
                modifier = Modifier.padding(16.dp),
            )
            return@Column
        }
        val profile = state.profile
        QuickMenuToggleRow(stringResource(R.string.power_control), state.powerControlEnabled, accent, { onPowerControlChanged(!state.powerControlEnabled) }, focus)
        QuickMenuSectionHeader(stringResource(R.string.power_profiles))
        FlowRow {
            state.profiles.forEach { choice ->
                QuickMenuChoiceChip(choice.name, choice.name == profile.name, accent, { onProfileSelected(choice) })
            }
        }
        QuickMenuSectionHeader(stringResource(R.string.power_governor))
        FlowRow {
            state.governors.forEach { governor ->
                QuickMenuChoiceChip(governor, governor == state.cpuInfo?.currentGovernor, accent, { onGovernorSelected(governor) })
            }
        }
        val cpu = state.cpuInfo
        val frequencies = cpu?.availableFrequencies.orEmpty()
        if (cpu != null && frequencies.isNotEmpty()) {
            val last = frequencies.lastIndex
            val minAt = frequencies.indexOfFirst { it >= cpu.currentMinValue }.takeIf { it >= 0 } ?: 0
            val maxAt = frequencies.indexOfLast { it <= cpu.currentMaxValue }.takeIf { it >= 0 } ?: last
            QuickMenuAdjustmentRow(
                stringResource(R.string.power_cpu_min), "${frequencies[minAt] / 1000} MHz", minAt / last.coerceAtLeast(1).toFloat(),
                { onMinFrequencyIndex((minAt - 1).coerceAtLeast(0)) }, { onMinFrequencyIndex((minAt + 1).coerceAtMost(maxAt)) }, accent,
            )
            QuickMenuAdjustmentRow(
                stringResource(R.string.power_cpu_max), "${frequencies[maxAt] / 1000} MHz", maxAt / last.coerceAtLeast(1).toFloat(),
                { onMaxFrequencyIndex((maxAt - 1).coerceAtLeast(minAt)) }, { onMaxFrequencyIndex((maxAt + 1).coerceAtMost(last)) }, accent,
            )
        }
        // The GPU's and the bus's levels, each stepped within the levels the kernel lists.
        state.gpuInfo?.let { gpu ->
            LevelRow(stringResource(R.string.power_gpu_min), gpu.minGpuPowerLevel, gpu.numGpuPowerLevels, accent, onMinGpuLevel)
            LevelRow(stringResource(R.string.power_gpu_max), gpu.maxGpuPowerLevel, gpu.numGpuPowerLevels, accent, onMaxGpuLevel)
        }
        state.busInfo?.let { bus ->
            LevelRow(stringResource(R.string.power_bus_min), bus.minBusLevel, bus.numBusLevels, accent, onMinBusLevel)
            LevelRow(stringResource(R.string.power_bus_max), bus.maxBusLevel, bus.numBusLevels, accent, onMaxBusLevel)
        }
        QuickMenuToggleRow(stringResource(R.string.power_adaptive_fps), profile.adaptiveFpsCapEnabled, accent, { onAdaptiveFpsChanged(!profile.adaptiveFpsCapEnabled) })
        QuickMenuToggleRow(stringResource(R.string.power_fan_control), profile.enableFanControl, accent, { onFanControlChanged(!profile.enableFanControl) })
        QuickMenuToggleRow(stringResource(R.string.power_game_pinning), profile.enableGamePinning, accent, { onGamePinningChanged(!profile.enableGamePinning) })
        QuickMenuToggleRow(stringResource(R.string.power_auto_tuning), profile.enableAutoTuning, accent, { onAutoTuningChanged(!profile.enableAutoTuning) })
    }
}

// A power level of [count] levels (0 to count - 1), one step down or up at a time.
@Composable
private fun LevelRow(label: String, level: Int, count: Int, accent: Color, onLevel: (Int) -> Unit) {
    val last = (count - 1).coerceAtLeast(0)
    QuickMenuAdjustmentRow(
        label, "$level", level / last.coerceAtLeast(1).toFloat(),
        { onLevel((level - 1).coerceIn(0, last)) }, { onLevel((level + 1).coerceIn(0, last)) }, accent,
    )
}
