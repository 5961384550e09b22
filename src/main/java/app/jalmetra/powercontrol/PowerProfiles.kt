package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.profiles.CpuGovernor
import app.jalmetra.powercontrol.profiles.PerformancePreset

/**
 * Generates device-specific default power profiles based on available CPU governors
 * and frequency ranges.
 */
object PowerProfiles {

    /**
     * Get the default profiles for this device based on the discovered governors and frequencies.
     *
     * @param availableGovernors List of supported CPU governors
     * @param availableFrequencies List of available CPU frequencies (sorted ascending)
     * @param cpuCount Total number of CPU cores
     * @return List of default profiles, one per supported preset
     */
    fun getDefaultProfiles(
        availableGovernors: List<String>,
        availableFrequencies: List<Long>,
        cpuCount: Int,
    ): List<PowerProfile> {
        // Without frequencies there is nothing to bound the profiles, and first()/last() below
        // would throw.
        if (availableFrequencies.isEmpty()) return emptyList()

        val minFreq = availableFrequencies.first() // Lowest frequency (min CPU speed)
        val maxFreq = availableFrequencies.last() // Highest frequency (max CPU speed)
        // Picks the upper middle for even sizes, so 8 entries give index 4.
        val midFreq = availableFrequencies[availableFrequencies.size / 2] // Mid-range frequency (for balanced min)
        // With 8 entries, lowFreq is index 2 and highFreq is index 6. With 4 or fewer, Power Save
        // caps at the minimum and Performance floors at the maximum.
        val lowFreq = if (availableFrequencies.size > 4) {
            availableFrequencies[availableFrequencies.size / 4] // Low-range frequency (25th percentile, for power saver max)
        } else {
            minFreq
        }
        val highFreq = if (availableFrequencies.size > 4) {
            availableFrequencies[availableFrequencies.size * 3 / 4] // High-range frequency (75th percentile, for performance min)
        } else {
            maxFreq
        }

        // Calculate core ranges for different CPU configurations (for scalable profiles)
        val quarterCores = if (cpuCount > 4) cpuCount / 4 else 0
        val midCores = if (cpuCount > 0) cpuCount / 2 else 0
        // Example: 8 cores give quarter 2, mid 4 and three-quarter 6. 4 cores give 0, 2 and 4, so
        // Power Save's coreMax is 0.
        val threeQuarterCores = if (cpuCount > 4) cpuCount * 3 / 4 else cpuCount

        // Start from the driver default profile with the power caps disabled;
        // each profile below only changes the CPU-binning fields that vary.
        val basePower = PowerManager.driverDefaultProfile.copy(
            gpuPowerCapEnabled = false,
            perfPowerCapEnabled = false,
        )

        // Profiles come out in insertion order. Each depends on its governor being listed, so the
        // result can be empty even when frequencies exist.
        val profiles = mutableListOf<PowerProfile>()
        fun add(p: PowerProfile) = profiles.add(p)

        // Power Save (Minimum Performance) - Low freq, few cores. Only if device has Powersave.
        if (CpuGovernor.POWERSAVE.governorName in availableGovernors) {
            // Because the frequency list is ascending, freqMin never exceeds freqMax here or in
            // the profiles below.
            add(
                basePower.copy(
                    name = PerformancePreset.POWER_SAVE.displayName,
                    governor = CpuGovernor.POWERSAVE,
                    freqMin = minFreq,
                    freqMax = lowFreq,
                    coreMin = 0,
                    coreMax = quarterCores,
                ),
            )
        }
        // Balanced (Balanced Performance) - Schedutil preferred, Conservative/Interactive fallback
        if (CpuGovernor.SCHEDUTIL.governorName in availableGovernors) {
            // Only one Balanced profile is added, using the first of Schedutil, Conservative and
            // Interactive that is available.
            add(
                basePower.copy(
                    name = PerformancePreset.BALANCED.displayName,
                    governor = CpuGovernor.SCHEDUTIL,
                    freqMin = midFreq,
                    freqMax = maxFreq,
                    coreMin = midCores,
                    coreMax = cpuCount,
                ),
            )
        } else if (CpuGovernor.CONSERVATIVE.governorName in availableGovernors) {
            add(
                basePower.copy(
                    name = PerformancePreset.BALANCED.displayName,
                    governor = CpuGovernor.CONSERVATIVE,
                    freqMin = midFreq,
                    freqMax = maxFreq,
                    coreMin = midCores,
                    coreMax = cpuCount,
                ),
            )
        } else if (CpuGovernor.INTERACTIVE.governorName in availableGovernors) {
            add(
                basePower.copy(
                    name = PerformancePreset.BALANCED.displayName,
                    governor = CpuGovernor.INTERACTIVE,
                    freqMin = midFreq,
                    freqMax = maxFreq,
                    coreMin = midCores,
                    coreMax = cpuCount,
                ),
            )
        }
        // Performance (Max Performance) - High freq, most cores. Only if device has Performance.
        if (CpuGovernor.PERFORMANCE.governorName in availableGovernors) {
            add(
                basePower.copy(
                    name = PerformancePreset.PERFORMANCE.displayName,
                    governor = CpuGovernor.PERFORMANCE,
                    freqMin = highFreq,
                    freqMax = maxFreq,
                    coreMin = threeQuarterCores,
                    coreMax = cpuCount,
                ),
            )
        }
        // On Demand - Ondemand governor over the full range. Only if device has Ondemand.
        if (CpuGovernor.ONDEMAND.governorName in availableGovernors) {
            // This uses the same bounds as the WALT profile below; only the name and governor
            // differ.
            add(
                basePower.copy(
                    name = PerformancePreset.ON_DEMAND.displayName,
                    governor = CpuGovernor.ONDEMAND,
                    freqMin = minFreq,
                    freqMax = maxFreq,
                    coreMin = 0,
                    coreMax = cpuCount,
                ),
            )
        }
        // WALT - WALT governor. Only if device has WALT governor available
        if (CpuGovernor.WALT.governorName in availableGovernors) {
            add(
                basePower.copy(
                    name = PerformancePreset.WALT.displayName,
                    governor = CpuGovernor.WALT,
                    freqMin = minFreq,
                    freqMax = maxFreq,
                    coreMin = 0,
                    coreMax = cpuCount,
                ),
            )
        }

        return profiles
    }
}
