/*
 * A quick-menu tab that shows the current power-control state and turns each user action into a
 * change on PowerManager. The UI state is collected as Compose state and loaded once when the tab
 * appears. Each callback launches an IO coroutine that writes one setting and then calls
 * refreshUiState, so the collected state picks up the change. Manual edits to the governor, CPU
 * frequency, GPU level or bus level also rename the profile to the CUSTOM preset's display name.
 * Picking a whole profile pushes its values through a begin/build update sequence.
 */
package app.jalmetra.ui.component.quickMenus

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import app.jalmetra.powercontrol.PowerControlUiState
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.powercontrol.PowerProfile
import app.jalmetra.powercontrol.profiles.PerformancePreset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

@Composable
fun PowerControlQuickMenuTab(
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so every refreshUiState that emits a new value recomposes the
    // content below.
    val uiState by PowerManager.uiState.collectAsState()
    // Checked once when the tab enters composition and not re-queried on recomposition.
    val driverSupported = remember { PowerManager.isDriverSupported() }

    // Load power control state when tab appears
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this once per entry into composition, and the refresh is moved
        // off the main thread onto IO.
        withContext(Dispatchers.IO) {
            PowerManager.refreshUiState()
        }
    }

    // Callbacks are passed by position, so their order must match the content's parameter order;
    // swapping two with the same parameter type, such as the min and max handlers, would still
    // compile but change the wrong setting.
    PowerControlQuickMenuContent(
        modifier.focusGroup(),
        uiState,
        driverSupported,
        requester,
        { adaptiveFps ->
            scope.launch(Dispatchers.IO) {
                // Only the fan, pinning and FPS-cap toggles keep the profile name; the auto-tuning
                // and strategy edits below also rename it to CUSTOM.
                PowerManager.powerProfile = PowerManager.currentProfile.copy(
                    adaptiveFpsCapEnabled = adaptiveFps
                )
                PowerManager.refreshUiState()
            }
        },
        { powerControlEnabled ->
            scope.launch(Dispatchers.IO) {
                PowerManager.powerControlEnabled = powerControlEnabled
                PowerManager.refreshUiState()
            }
        },
        { fanControl ->
            scope.launch(Dispatchers.IO) {
                PowerManager.powerProfile = PowerManager.currentProfile.copy(
                    enableFanControl = fanControl
                )
                PowerManager.refreshUiState()
            }
        },
        { gamePinning ->
            scope.launch(Dispatchers.IO) {
                PowerManager.powerProfile = PowerManager.currentProfile.copy(
                    enableGamePinning = gamePinning
                )
                PowerManager.refreshUiState()
            }
        },
        { autoTuning ->
            scope.launch(Dispatchers.IO) {
                // Turning auto-tuning on or off, or changing its strategy, counts as a custom
                // edit, so the name is replaced.
                PowerManager.powerProfile = PowerManager.currentProfile.copy(
                    enableAutoTuning = autoTuning,
                    name = PerformancePreset.CUSTOM.displayName,
                )
                PowerManager.refreshUiState()
            }
        },
        { perCluster ->
            scope.launch(Dispatchers.IO) {
                PowerManager.powerProfile = PowerManager.currentProfile.copy(
                    customFreqPerCluster = perCluster
                )
                PowerManager.refreshUiState()
            }
        },
        { strategy ->
            scope.launch(Dispatchers.IO) {
                PowerManager.powerProfile = PowerManager.currentProfile.copy(
                    autoTuningStrategy = strategy,
                    name = PerformancePreset.CUSTOM.displayName,
                )
                PowerManager.refreshUiState()
            }
        },
        { profile ->
            scope.launch(Dispatchers.IO) {
                // The current profile is copied before it is overwritten, so the toggles carried
                // into the new profile are taken from the old one.
                val curProfile: PowerProfile = PowerManager.currentProfile.copy()
                Timber.d("Current profile: $curProfile")
                // Keep the current toggles, take everything else from the selected profile
                val newProfile = profile.copy(
                    enablePowerControl = curProfile.enablePowerControl,
                    adaptiveFpsCapEnabled = curProfile.adaptiveFpsCapEnabled,
                    enableAutoTuning = false,
                    customFreqPerCluster = false,
                    enableFanControl = curProfile.enableFanControl,
                    enableGamePinning = curProfile.enableGamePinning,
                )
                Timber.d("Applying profile: $newProfile")
                // The new profile is stored first, with auto-tuning and per-cluster frequencies
                // forced off, and then beginUpdate starts the batch that the builder applies.
                PowerManager.powerProfile = newProfile
                PowerManager.beginUpdate()
                val result = PowerManager.UpdateBuilder().apply {
                    name(newProfile.name)
                    governor(newProfile.governor.governorName)
                    minCpuValue(newProfile.freqMin)
                    maxCpuValue(newProfile.freqMax)
                    // GPU and bus limits are added to the update only when the hardware reports
                    // support; otherwise those values are not sent at all.
                    if (PowerManager.isGpuSupported()) {
                        minGpuPowerLevel(newProfile.minGpuPowerLevel)
                        maxGpuPowerLevel(newProfile.maxGpuPowerLevel)
                    }
                    if (PowerManager.isBusSupported()) {
                        minBusLevel(newProfile.minBusLevel)
                        maxBusLevel(newProfile.maxBusLevel)
                    }
                }.build()
                Timber.d("Profile application result: $result")
                PowerManager.refreshUiState()
            }
        },
        { governor ->
            scope.launch(Dispatchers.IO) {
                PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                PowerManager.setGovernor(governor)
                PowerManager.refreshUiState()
            }
        },
        { index ->
            val currentState = uiState
            // Taps are ignored unless the state is Success, because the index has to be resolved
            // against the frequency list in that state.
            if (currentState is PowerControlUiState.Success) {
                // The index picks an entry from availableFrequencies, and the lookup runs on the
                // calling thread before the coroutine starts. For example, index 2 of [300000,
                // 600000, 900000] gives 900000. If cpuInfo or the list is null, freq is null and
                // 0L is written instead.
                val freq = currentState.cpuInfo?.availableFrequencies?.get(index)
                scope.launch(Dispatchers.IO) {
                    PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                    PowerManager.minCpuValue = freq ?: 0L
                    PowerManager.refreshUiState()
                }
            }
        },
        { index ->
            val currentState = uiState
            if (currentState is PowerControlUiState.Success) {
                // This mirrors the minimum handler and uses the same lookup and the same null
                // fallback for the maximum frequency.
                val freq = currentState.cpuInfo?.availableFrequencies?.get(index)
                scope.launch(Dispatchers.IO) {
                    PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                    PowerManager.maxCpuValue = freq ?: 0L
                    PowerManager.refreshUiState()
                }
            }
        },
        { level ->
            scope.launch(Dispatchers.IO) {
                // GPU and bus levels are written as received, without a support check here, and
                // each write renames the profile to CUSTOM before the refresh.
                PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                PowerManager.minGpuPowerLevel = level
                PowerManager.refreshUiState()
            }
        },
        { level ->
            scope.launch(Dispatchers.IO) {
                PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                PowerManager.maxGpuPowerLevel = level
                PowerManager.refreshUiState()
            }
        },
        { level ->
            scope.launch(Dispatchers.IO) {
                PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                PowerManager.minBusLevel = level
                PowerManager.refreshUiState()
            }
        },
        { level ->
            scope.launch(Dispatchers.IO) {
                PowerManager.profileName = PerformancePreset.CUSTOM.displayName
                // The last callback sets the bus maximum and closes the positional list passed to
                // the content.
                PowerManager.maxBusLevel = level
                PowerManager.refreshUiState()
            }
        }
    )
}
