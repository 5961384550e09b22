package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.profiles.CpuGovernor
import app.jalmetra.powercontrol.profiles.PerformancePreset

/**
 * A power profile: the CPU governor with its frequency range (kHz) and cores, the GPU's and bus's
 * power levels, and the session's power switches.
 */
data class PowerProfile(
    val name: String = PerformancePreset.CUSTOM.displayName,
    val governor: CpuGovernor = CpuGovernor.SCHEDUTIL,
    val freqMin: Long = 0L,
    val freqMax: Long = 0L,
    val coreMin: Int = 0,
    val coreMax: Int = 0,
    val minGpuPowerLevel: Int = 0,
    val maxGpuPowerLevel: Int = 0,
    val minBusLevel: Int = 0,
    val maxBusLevel: Int = 0,
    val gpuPowerCapEnabled: Boolean = false,
    val perfPowerCapEnabled: Boolean = false,
    val enablePowerControl: Boolean = false,
    val adaptiveFpsCapEnabled: Boolean = false,
    val enableFanControl: Boolean = false,
    val enableGamePinning: Boolean = false,
    val enableAutoTuning: Boolean = false,
    val customFreqPerCluster: Boolean = false,
    val autoTuningStrategy: String = "",
)

/**
 * What the power tab shows: nothing yet, or the device's CPU with the profiles it offers, and the
 * GPU's and memory bus's power levels where the app may set them.
 */
sealed class PowerControlUiState {
    object Loading : PowerControlUiState()

    class Success(
        val cpuInfo: CpuInfo?,
        val profile: PowerProfile,
        val profiles: List<PowerProfile>,
        val governors: List<String>,
        val powerControlEnabled: Boolean,
        val gpuInfo: GpuInfo? = null,
        val busInfo: BusInfo? = null,
    ) : PowerControlUiState()
}
