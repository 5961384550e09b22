package app.jalmetra.powercontrol.metrics

/**
 * Delta utilization (0–100) from cumulative busy/total tick counters, or null until a per-interval
 * delta exists. After two consecutive non-forward intervals the counters are treated as per-read
 * values and each read is reported directly as a percent.
 */
class GpuBusyDelta {
    private var lastBusy = -1L
    private var lastTotal = -1L

    /** When true the counters are per-read values; return the latest read as a percent. */
    private var perReadCounters = false

    /** Consecutive reads where the counters did not move forward. */
    private var decreaseStreak = 0

    /**
     * Clears the baseline, so the next update returns null. The per-read latch survives, so
     * per-read mode persists across resets.
     */
    fun reset() {
        lastBusy = -1L
        lastTotal = -1L
        decreaseStreak = 0
        // perReadCounters latch is kept.
    }

    /**
     * Feed the latest busy/total counters; null when either side is unreadable, when there is no
     * previous read yet, or when the interval did not move forward.
     */
    fun update(busy: Long, total: Long): Int? {
        if (busy < 0 || total <= 0) return null
        val prevBusy = lastBusy
        val prevTotal = lastTotal
        // Always advance the baseline to the current read.
        lastBusy = busy
        lastTotal = total

        // In per-read mode each read is already one interval, so no baseline or delta is used.
        if (perReadCounters) {
            return percent(busy, total)
        }

        // No previous read since construction or reset().
        if (prevBusy < 0 || prevTotal < 0) return null

        val busyDelta = busy - prevBusy
        val totalDelta = total - prevTotal
        // A wrap or counter reset counts toward the streak. Two non-forward reads in a row latch
        // per-read mode permanently.
        if (busyDelta < 0 || totalDelta <= 0) {
            decreaseStreak++
            if (decreaseStreak >= 2) {
                perReadCounters = true
            }
            return null
        }
        // A forward interval breaks the streak, so only consecutive non-forward reads latch.
        decreaseStreak = 0
        return percent(busyDelta, totalDelta)
    }

    private fun percent(busy: Long, total: Long): Int? {
        if (total <= 0) return null
        // Example: busy 30 of total 120 gives 25. The clamp caps busy greater than total at 100.
        return ((busy * 100L) / total).toInt().coerceIn(0, 100)
    }
}
