/*
 * Computes a CPU busy percentage on each sample() call by diffing the cumulative ticks of the
 * aggregate cpu line of /proc/stat against those kept from the previous call, and adds per-core
 * busy ticks and the peak per-core percent from the cpuN lines. The first call after construction
 * or reset() has no baseline, so it falls through to the frequency ratio. That ratio is also used
 * when /proc/stat is unreadable or shows no elapsed ticks. When neither source yields a value,
 * sample() returns null.
 */
package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * CPU utilization, layered:
 *   1. /proc/stat aggregate usage, delta between two polls;
 *   2. otherwise the ratio of current to maximum frequency summed over all cores.
 */
class CpuUsageSampler(private val statFile: File = File("/proc/stat")) {
    /**
     * Cumulative ticks from the previous aggregate parse; null means there is no baseline yet.
     */
    private var lastTotal: Long? = null
    private var lastIdle: Long? = null
    /**
     * Indexed by cpu number, with -1 marking a core absent from that read; an empty array means no
     * per-core baseline.
     */
    private var lastCoreTotal = LongArray(0)   // per-core cumulative ticks of the last sample
    private var lastCoreIdle = LongArray(0)

    /** Leading cpu lines of /proc/stat, or null when it cannot be read. */
    private fun readCpuLines(): List<String>? = try {
        // takeWhile stops at the first line not starting with cpu, and any read error becomes
        // null.
        statFile.bufferedReader().useLines { lines ->
            lines.takeWhile { it.startsWith("cpu") }.toList()
        }
    } catch (_: Exception) { null }

    fun reset() {
        lastTotal = null
        lastIdle = null
        lastCoreTotal = LongArray(0)
        lastCoreIdle = LongArray(0)
    }

    fun sample(): CpuUsageReading? {
        val procLines = readCpuLines()
        procLines?.firstOrNull()?.trim()
            ?.split(Regex("\\s+"))
            ?.takeIf { it.size >= 5 && it[0] == "cpu" }
            ?.let { fields ->
                val values = fields.drop(1).mapNotNull { it.toLongOrNull() }
                if (values.size >= 4) {
                    // Idle is the fourth plus fifth numeric field and total is the sum of all of
                    // them, so "cpu 100 0 50 800 50" gives idle 850 and total 1000.
                    val idle = values[3] + values.getOrElse(4) { 0L }
                    val total = values.sum()
                    val prevTotal = lastTotal
                    val prevIdle = lastIdle
                    // The baseline moves before dTotal is checked, so a round with no elapsed
                    // ticks still replaces it.
                    lastTotal = total
                    lastIdle = idle
                    if (prevTotal != null && prevIdle != null) {
                        val dTotal = total - prevTotal
                        val dIdle = idle - prevIdle
                        if (dTotal > 0) {
                            // With dTotal 200 and dIdle 150 this gives 50 * 100 / 200 = 25.
                            val usage = (((dTotal - dIdle).coerceAtLeast(0) * 100) / dTotal)
                                .toInt().coerceIn(0, 100)
                            // Per-core parsing runs only after an aggregate delta succeeds, so the
                            // first such round only stores per-core baselines and per-core data
                            // appears from the next one.
                            val cores = sampleCores(procLines.orEmpty().drop(1))
                            return CpuUsageReading(
                                usage, CpuUsageSource.PROC_STAT,
                                coreMaxPercent = cores?.first, coreBusyTicks = cores?.second,
                            )
                        }
                    }
                }
            }

        readFromFrequency()?.let {
            return CpuUsageReading(it, CpuUsageSource.CPU_FREQUENCY)
        }
        return null
    }

    /**
     * Per-core busy ticks since the previous round from the cpuN lines, paired with the highest
     * per-core busy %. Null on the first round or when no cpuN line could be parsed.
     */
    private fun sampleCores(lines: List<String>): Pair<Int?, LongArray>? {
        var maxCpuIndex = -1
        val totals = HashMap<Int, Pair<Long, Long>>()  // cpu index -> (total, idle)
        for (line in lines) {
            val fields = line.trim().split(Regex("\\s+"))
            val label = fields.firstOrNull() ?: continue
            val index = label.removePrefix("cpu").toIntOrNull() ?: continue
            val values = fields.drop(1).mapNotNull { it.toLongOrNull() }
            if (values.size < 4) continue
            totals[index] = values.sum() to (values[3] + values.getOrElse(4) { 0L })
            if (index > maxCpuIndex) maxCpuIndex = index
        }
        // The arrays span 0 to the highest cpu index seen, and gaps stay at -1.
        if (totals.isEmpty()) return null
        val coreTotal = LongArray(maxCpuIndex + 1) { -1L }
        val coreIdle = LongArray(maxCpuIndex + 1) { -1L }
        totals.forEach { (i, v) -> coreTotal[i] = v.first; coreIdle[i] = v.second }
        val prevTotal = lastCoreTotal
        val prevIdle = lastCoreIdle
        lastCoreTotal = coreTotal
        lastCoreIdle = coreIdle
        if (prevTotal.isEmpty()) return null
        val busy = LongArray(coreTotal.size)
        var max: Int? = null
        // Only indexes present in both reads and with elapsed ticks count.
        for (i in 0 until minOf(coreTotal.size, prevTotal.size)) {
            if (coreTotal[i] < 0 || prevTotal[i] < 0) continue
            val dt = coreTotal[i] - prevTotal[i]
            if (dt <= 0) continue
            // Busy is clamped to 0..dt; with dt 100 and an idle delta of 30, busy is 70 and pct is
            // 70.
            busy[i] = ((dt - (coreIdle[i] - prevIdle[i])).coerceIn(0, dt))
            val pct = (busy[i] * 100 / dt).toInt()
            if (max == null || pct > max) max = pct
        }
        // max stays null when no core advanced, while busy still holds zeros.
        return max to busy
    }

    private fun readFromFrequency(): Int? {
        var totalCur = 0L
        var totalMax = 0L
        // Cores lacking either file or reporting a zero max are skipped; 1.0 of 2.0 GHz plus 2.0
        // of 2.0 GHz sums to 75.
        for (i in 0 until Runtime.getRuntime().availableProcessors()) {
            val cur = SystemMetricsSources.readLongFromLine("/sys/devices/system/cpu/cpu$i/cpufreq/scaling_cur_freq")
            val max = SystemMetricsSources.readLongFromLine("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
            if (cur != null && max != null && max > 0) {
                totalCur += cur.coerceIn(0, max)
                totalMax += max
            }
        }
        return if (totalMax <= 0) null
        else ((totalCur * 100) / totalMax).toInt().coerceIn(0, 100)
    }
}
