/*
 * Holds a CPU's current governor, min and max values, and available frequencies, which default to
 * empty.
 */
package app.jalmetra.powercontrol

data class CpuInfo(
    val currentGovernor: String,
    val currentMinValue: Long,
    val currentMaxValue: Long,
    val availableFrequencies: List<Long> = emptyList(),
)
