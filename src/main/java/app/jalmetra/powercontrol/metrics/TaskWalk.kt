package app.jalmetra.powercontrol.metrics

import app.jalmetra.utils.HotThreadFilter
import app.jalmetra.utils.ProcStatFields
import app.jalmetra.utils.ProcStatParser
import java.io.File
import java.io.FileInputStream

/**
 * Per-sample walk of the tracked process's threads (`/proc/<pid>/task/<tid>/stat`): one pass parses
 * the tracked thread's own stat and finds, per cluster, the hottest tid by CPU-tick delta
 * (utime + stime) since the last pass, turned into a CPU % over the elapsed time.
 * The per-tid previous-tick map is owned here, so the delta always spans the interval between two
 * passes of this walker.
 *
 * All file reads reuse one preallocated byte buffer.
 */
internal class TaskWalk(
    clusterCores: List<List<Int>>,
    private val clkTck: Long,
) {
    private companion object

    class Pass(val tracked: ProcStatFields?, val clusterBusiestPct: IntArray?)

    private val clusterCount = clusterCores.size
    /** cpu index → its cluster index (-1 when the cpu is in no cluster). */
    private val clusterOfCore = IntArray((clusterCores.flatten().maxOrNull() ?: -1) + 1) { -1 }.also { arr ->
        clusterCores.forEachIndexed { i, cores -> cores.forEach { c -> if (c >= 0) arr[c] = i } }
    }
    private val buf = ByteArray(1024)
    private var prevTicks = HashMap<Int, Long>()
    private var nextTicks = HashMap<Int, Long>()
    private var prevMs = 0L
    private var pid = -1
    private val best = LongArray(clusterCount)
    /** utime + stime of the last successfully parsed stat. */
    private var statTicks = 0L
    /** cpu field (39) of the last successfully parsed stat — the core the thread last ran on. */
    private var statCpu = -1

    fun reset() {
        pid = -1
        prevMs = 0L
        prevTicks.clear()
    }

    /** One pass for [pid]; null when the task dir can't be listed (e.g. the process exited).
     *  The stat of [trackedTid] is parsed into [Pass.tracked] when that thread is found. */
    fun pass(taskDir: File, pid: Int, trackedTid: Int, nowMs: Long): Pass? {
        // A process that has exited takes the previous ticks with it, so a later pass starts with
        // no baseline.
        val tids = taskDir.list() ?: run { reset(); return null }
        // Thread ids belong to one process; ticks from another pid must never be diffed against
        // this one.
        if (pid != this.pid) { reset(); this.pid = pid }
        // The first pass after a reset has no interval, so dtSec is 0 and the percentages come
        // back null.
        val dtSec = if (prevMs > 0) (nowMs - prevMs) / 1000.0 else 0.0
        // -1 means no candidate yet, so a thread with a zero delta still beats it.
        best.fill(-1L)
        nextTicks.clear()
        var tracked: ProcStatFields? = null
        for (t in tids) {
            val tid = t.toIntOrNull() ?: continue
            val n = read("$taskDir/$t/stat")
            if (n <= 0) continue
            // The tracked thread is parsed before any cluster or delta filter, so it is reported
            // even when it isn't the busiest.
            if (tid == trackedTid) tracked = ProcStatParser.parse(String(buf, 0, n))
            val open = indexOf('('.code.toByte(), n, false)
            // Searching from the end finds the real closing paren even when the thread name
            // contains ')' or spaces.
            val close = indexOf(')'.code.toByte(), n, true)
            if (open < 0 || close < open || !fieldsAfter(close, n)) continue
            val total = statTicks // utime + stime, captured by fieldsAfter
            nextTicks[tid] = total
            // The baseline is stored before this check, so a newly seen thread gets a delta on the
            // next pass.
            val prev = prevTicks[tid] ?: continue // first sighting: no delta yet
            // getOrNull maps -1 or a cpu past the end of the table to no cluster.
            val cl = clusterOfCore.getOrNull(statCpu) ?: -1 // the core this tid ran on
            if (cl < 0) continue
            // A counter that went down counts as 0, never as a negative delta.
            val delta = (total - prev).coerceAtLeast(0)
            // This runs before the name string is built or the filter is called. On equal deltas
            // the thread seen first is kept.
            if (delta <= best[cl]) continue
            val comm = String(buf, open + 1, close - open - 1)
            if (HotThreadFilter.excluded(HotThreadFilter.Candidate(pid, tid, comm, delta), pid)) continue
            best[cl] = delta
        }
        // swap: this pass's ticks become next pass's previous; the old previous is recycled
        val recycled = prevTicks
        // After the swap, threads missing from this pass have no previous ticks, so stale ids
        // don't linger.
        prevTicks = nextTicks
        nextTicks = recycled
        prevMs = nowMs
        // For example, 150 ticks at a clkTck of 100 over 1.5 s is 1.5 s of CPU in 1.5 s of wall
        // time.
        val pct = if (dtSec > 0.0) IntArray(clusterCount) { cl ->
            if (best[cl] < 0) -1 else ProcStatParser.cpuPercent(best[cl], dtSec, clkTck)
        } else null
        return Pass(tracked, pct)
    }

    /** Read up to [buf]'s size of the file into [buf]; bytes read, or -1 when it can't be opened or read. */
    private fun read(path: String): Int = try {
        FileInputStream(path).use { fis ->
            var off = 0
            // A stat larger than buf is cut off; if field 39 is lost, fieldsAfter returns false
            // and the thread is skipped.
            while (off < buf.size) {
                val r = fis.read(buf, off, buf.size - off)
                if (r <= 0) break
                off += r
            }
            off
        }
    } catch (e: Exception) {
        -1
    }

    private fun indexOf(ch: Byte, n: Int, fromEnd: Boolean): Int {
        return if (fromEnd)
            (n - 1 downTo 0).firstOrNull { buf[it] == ch } ?: -1
        else
            (0 until n).firstOrNull { buf[it] == ch } ?: -1
    }

    /** Walks the fields after `)` recording field 14 (utime) + 15 (stime) into [statTicks]; true when
     *  field 39 (cpu) is reached with both present, storing it in [statCpu]. */
    private fun fieldsAfter(close: Int, n: Int): Boolean {
        // Starts at the ')' of comm; the space after it moves the count to field 3.
        var field = 2 // comm is field 2; each separator advances to the next field
        var utime = -1L
        var stime = -1L
        var value = 0L
        var inNum = false
        for (i in close + 1..n) {
            // Position n acts as a trailing space, so a number at the very end is still ended.
            val c = if (i < n) buf[i].toInt() else ' '.code
            if (c == ' '.code || c == '\n'.code) {
                if (inNum) {
                    when (field) {
                        14 -> utime = value
                        15 -> stime = value
                        39 -> {
                            if (utime < 0 || stime < 0) return false
                            statTicks = utime + stime
                            statCpu = value.toInt()
                            return true
                        }
                    }
                }
                // Every separator advances the count, including after non-numeric fields such as
                // the state letter.
                field++
                value = 0L
                inNum = false
            } else if (c in '0'.code..'9'.code) {
                value = value * 10 + (c - '0'.code)
                inNum = true
            }
        }
        return false
    }
}
