package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * Per-second occupancy per core, from the deltas of `/proc/stat`.
 *
 * Stateful (remembers the previous reading for the delta) and not
 * thread safe.
 */
class CoreLoadSampler {

    private var lastTotal = LongArray(0)
    private var lastIdle = LongArray(0)

    /** Forgets the previous reading; the next sample has no baseline. */
    fun reset() {
        lastTotal = LongArray(0)
        lastIdle = LongArray(0)
    }

    /**
     * Occupancy percentage of the busiest core, or null if
     * there is no usable measurement (first reading, unreadable file).
     */
    fun sample(): Int? {
        val cpuLines = try {
            File("/proc/stat").bufferedReader().use { reader ->
                // Skip the aggregate "cpu" line, keep the per-core ones.
                reader.lineSequence().takeWhile { it.startsWith("cpu") }.drop(1).toList()
            }
        } catch (e: Exception) {
            return null
        }
        return sample(cpuLines)
    }

    /** Parses the per-core `cpuN` lines and updates the stored baseline. */
    internal fun sample(coreLines: List<String>): Int? {
        val now = coreLines
            .mapNotNull { line ->
                val toks = line.trim().split(WHITESPACE)
                val idx = toks.firstOrNull()?.removePrefix("cpu")
                    ?.toIntOrNull() ?: return@mapNotNull null
                val v = toks.drop(1).mapNotNull { it.toLongOrNull() }
                if (v.size < 4) return@mapNotNull null
                val idle = v[3] + (v.getOrElse(4) { 0L })  // idle + iowait
                Triple(idx, v.sum(), idle)
            }
            .takeUnless { it.isEmpty() } ?: return null

        val size = now.maxOf { it.first } + 1
        // -1 marks cores absent from this reading, so they are skipped below.
        val total = LongArray(size) { -1L }
        val idle = LongArray(size) { -1L }
        for ((i, t, id) in now) {
            total[i] = t
            idle[i] = id
        }

        val lt = lastTotal
        val li = lastIdle
        // The baseline is replaced before computing, so the first call after reset only stores it
        // and returns null.
        lastTotal = total
        lastIdle = idle

        var max: Int? = null
        for (core in 0 until minOf(size, lt.size)) {
            val dt = total[core]
            val pt = lt[core]
            if (dt < 0L || pt < 0L) continue
            val d = dt - pt
            // No elapsed ticks or a counter that went back is skipped, which also avoids dividing
            // by zero.
            if (d <= 0L) continue
            val di = idle[core] - li[core]
            // E.g. 200 ticks elapsed with 50 idle gives 75%; clamping keeps the result within
            // 0..100.
            val pct = ((d - di).coerceIn(0L, d) * 100L / d).toInt()
            if (max == null || pct > max) max = pct
        }
        return max
    }

    private companion object {
        val WHITESPACE = "\\s+".toRegex()
    }
}
