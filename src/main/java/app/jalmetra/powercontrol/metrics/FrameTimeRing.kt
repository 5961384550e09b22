package app.jalmetra.powercontrol.metrics

import kotlin.math.ceil

/**
 * Frame-pacing primitives over a buffer of nanosecond timestamps. Pure inputs → pure outputs.
 */

/**
 * Slow-interval threshold in ns: [repeats] full periods plus half a period, where a full period is
 * 1 s / [sampleRateHz] and [repeats] is `sampleRateHz / repeatCount` (at least 1).
 */
fun repeatThresholdNs(
    /** Repeat divisor; ≤0 → a single period. */
    repeatCount: Int,
    /** Rate in Hz; ≤0 → 0 (no threshold). */
    sampleRateHz: Int,
): Long {
    if (sampleRateHz <= 0) return 0L
    val fullNs = 1_000_000_000.0 / sampleRateHz
    // Example: 60 Hz with repeatCount 30 gives 2 repeats of 16.67 ms, and the threshold is 2 ×
    // 16.67 + 8.33 = 41.67 ms (41,666,666 ns).
    val repeats = if (repeatCount > 0) (sampleRateHz / repeatCount).coerceAtLeast(1) else 1
    // A delta must exceed [repeats] full periods by more than half a period to count as slow.
    return (repeats * fullNs + fullNs * 0.5).toLong()
}

/**
 * Counts SLOW intervals: deltas between timestamps i and i-[stride] (stepping by [stride]) that
 * exceed [slowThresholdNs]. Returns 0 when the threshold is not positive.
 */
fun countSlowIntervals(
    timestampsNs: LongArray,
    /** Valid prefix length. */
    count: Int,
    slowThresholdNs: Long,
    /** Pairing stride; values below 1 are treated as 1. */
    stride: Int = 1,
): Int {
    val s = stride.coerceAtLeast(1)
    if (slowThresholdNs <= 0L) return 0
    var slow = 0
    // Starting at s keeps i - s in range. Pairs are (s, 0), (2s, s) and so on, so indices past the
    // last multiple of s are never paired.
    var i = s
    while (i < count) {
        val delta = timestampsNs[i] - timestampsNs[i - s]
        if (delta > slowThresholdNs) slow++
        i += s
    }
    return slow
}

/**
 * A window's frame stats by pairing i↔(i-[stride]), stepping by [stride]. Non-positive deltas are
 * dropped; [slowThresholdNs] (when positive) counts slow frames.
 */
fun computeFrameWindowStats(
    timestampsNs: LongArray,
    /** Valid prefix length. */
    count: Int,
    slowThresholdNs: Long,
    /** Caller-owned scratch for deltas (reused; needs ≥ (count-1)/stride slots). */
    deltaScratch: LongArray,
    /** Pairing stride; values below 1 are treated as 1. */
    stride: Int,
): FrameWindowStats {
    val s = stride.coerceAtLeast(1)
    // At least one pair at this stride is needed for a delta.
    if (count < s + 1) return FrameWindowStats.EMPTY

    var n = 0
    var slow = 0
    var i = s
    while (i < count) {
        val delta = timestampsNs[i] - timestampsNs[i - s]
        i += s
        // Counter wrap or clock step — drop the interval.
        if (delta <= 0L) continue
        deltaScratch[n++] = delta
        if (slowThresholdNs > 0L && delta > slowThresholdNs) slow++
    }
    if (n == 0) return FrameWindowStats.EMPTY

    // Kept intervals per second over the whole span [first..last].
    val span = timestampsNs[count - 1] - timestampsNs[0]
    // Example: 61 timestamps one second apart end to end, stride 1, all kept, give 60 fps. Dropped
    // intervals still sit inside the span and lower the result.
    val fps = if (span > 0L) ((n).toDouble() * 1_000_000_000.0 / span).toFloat() else 0f

    // Only the first n slots hold this window's deltas; slots beyond them are stale from earlier
    // calls.
    deltaScratch.sort(0, n)
    return FrameWindowStats(
        fps = fps,
        p50Ms = percentileMs(deltaScratch, n, 0.5),
        p95Ms = percentileMs(deltaScratch, n, 0.95),
        maxMs = deltaScratch[n - 1] / 1_000_000f,
        slowFrameCount = slow,
        totalFrameCount = n,
    )
}

/** Nearest-rank percentile over the sorted valid prefix, in ms. */
private fun percentileMs(sortedNs: LongArray, n: Int, p: Double): Float {
    if (n <= 0) return 0f
    // Example: n = 20 and p = 0.95 give rank 19, which is index 18.
    val rank = ceil(p * n).toInt()
    // The clamp keeps p = 0 (rank 0) and any p above 1 inside the array.
    val idx = (rank - 1).coerceIn(0, n - 1)
    return sortedNs[idx] / 1_000_000f
}

/**
 * Repeat counting applies only when enabled and the repeat count is at most 1.
 */
fun repeatCountingActive(enabled: Boolean, repeatCount: Int): Boolean = enabled && repeatCount <= 1
