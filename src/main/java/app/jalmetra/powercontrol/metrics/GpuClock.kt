package app.jalmetra.powercontrol.metrics

import kotlin.math.roundToInt

/**
 * Reader for the current GPU clock frequency.
 *
 * Sources, in order:
 *  1. [MaliGpuCounters.lastClockMhz], when available;
 *  2. Exynos sysfs `/sys/kernel/gpu/gpu_clock`, reported in kHz.
 */
object GpuClock {

    // Whether the Exynos node was readable on first try; once false, it is not read again.
    @Volatile private var exynosReadable: Boolean? = null

    /** Current GPU frequency (MHz), or null when no source is available. */
    fun currentMhz(): Int? {
        val mhz = MaliGpuCounters.lastClockMhz
        if (mhz != null) return mhz.roundToInt()
        // After the first read of the node fails it is never tried again, and null is returned
        // straight away.
        if (exynosReadable == false) return null
        val line = SystemMetricsSources.readFirstLine("/sys/kernel/gpu/gpu_clock")
        // Only the first read sets the flag; later failures just yield null.
        if (exynosReadable == null) exynosReadable = line != null
        return line?.let(::parseExynosClockMhz)
    }

    /**
     * Parses the Exynos GPU-clock node to MHz, tolerating a trailing token. Values above 10000 are
     * taken as kHz. Returns null for non-numeric or implausible values outside 1..5000 MHz.
     */
    fun parseExynosClockMhz(raw: String): Int? {
        // Example: "700000 extra" parses 700000 and ignores the trailing token.
        val first = raw.trim().substringBefore(' ').toLongOrNull() ?: return null
        // Example: 700000 kHz becomes 700 MHz, while values up to 10000 are taken as MHz already.
        val mhz = if (first > 10_000L) (first / 1000L).toInt() else first.toInt()
        return mhz.takeIf { it in 1..5_000 }
    }
}
