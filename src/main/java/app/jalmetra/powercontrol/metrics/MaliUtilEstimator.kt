/*
 * Turns one raw native sample into a 0–100 utilization percentage, keeping the highest plausible
 * active clock seen since reset as the fallback reference.
 */
package app.jalmetra.powercontrol.metrics

import kotlin.math.roundToInt

class MaliUtilEstimator {
    var peakActiveMhz = 0f
        private set

    fun reset() { peakActiveMhz = 0f }

    /**
     * Uses index 0 as a direct percentage, index 2 as the active frequency in Hz, and an optional
     * index 3 ratio; a ratio outside 0.2–2.5 rejects the sample.
     */
    fun update(raw: FloatArray): Int? {
        if (raw.size < 3) return null
        val counterRatio = raw.getOrNull(3)
        if (counterRatio != null && counterRatio.isFinite() &&
            (counterRatio < MIN_COUNTER_RATIO || counterRatio > MAX_COUNTER_RATIO)
        ) return null
        val activeMhz = raw[2] / 1e6f
        if (!activeMhz.isFinite() || activeMhz < 0f) return null

        if (activeMhz <= MAX_PLAUSIBLE_MHZ) peakActiveMhz = maxOf(peakActiveMhz, activeMhz)
        val direct = raw[0]
        if (direct.isFinite()) return direct.coerceIn(0f, 100f).roundToInt()

        // Fallback example: with a peak of 400 MHz and an active clock of 300 MHz, the reference
        // becomes 500 MHz, so the result is 60.
        val reference = peakActiveMhz.coerceAtLeast(MIN_PEAK_REFERENCE_MHZ)
        return ((activeMhz * 100f) / reference).coerceIn(0f, 100f).roundToInt()
    }

    companion object {

        private const val MIN_COUNTER_RATIO = 0.2f
        private const val MAX_COUNTER_RATIO = 2.5f

        private const val MIN_PEAK_REFERENCE_MHZ = 500f

        private const val MAX_PLAUSIBLE_MHZ = 3000f
    }
}
