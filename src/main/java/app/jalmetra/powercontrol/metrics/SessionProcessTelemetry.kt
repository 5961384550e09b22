/*
 * Samples `/proc` every 20 ticks for processes of this app's uid, other than itself, and turns the
 * utime+stime change between scans into CPU percentages. Each scan picks two processes: a "legacy"
 * busiest one, which may be one of the app's own named processes, and a "game" process, which
 * excludes names starting with the package name and wineserver. Per-thread deltas against
 * baselines of those two processes are taken when the bucket changes and in `properties`. All
 * mutable state is guarded by `lock`, and the volatile `latest*` fields and `hotPick` can be read
 * without it. `start` resets state and registers trim callbacks, `tick` drives sampling,
 * `properties` summarises samples as 95th percentiles, and `stop` unregisters.
 */
package app.jalmetra.powercontrol.metrics

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Debug
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import app.jalmetra.utils.HotThreadFilter
import app.jalmetra.utils.ProcStatParser
import java.io.File
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.math.ceil
import kotlin.text.Charsets

/**
 * Scans `/proc` during a session to find the processes of this app's uid that are using CPU,
 * plus per-thread CPU of the game process so its hottest thread can be picked. Also tracks
 * memory figures.
 */
@Suppress("TooManyFunctions", "LargeClass", "TooGenericExceptionCaught", "SwallowedException")
object SessionProcessTelemetry {
    /**
     * Hottest thread of the game process. Wineserver is never the game process, so it is never
     * hot-picked.
     */
    class HotPick(val pid: Int, val tid: Int, val name: String)

    private val lock = Any()
    private val selfPid = android.os.Process.myPid()
    private val uid = android.os.Process.myUid()
    /**
     * Falls back to 100 ticks per second if sysconf throws, and is kept at least 1.
     */
    private val clkTck = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }.getOrDefault(100L).coerceAtLeast(1L)
    /**
     * Used by `readRssMb` to turn the page count in statm into bytes.
     */
    private val pageSize = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }.getOrDefault(4096L).coerceAtLeast(1L)

    private var appContext: Context? = null
    private var activityManager: ActivityManager? = null
    private var packageName: String? = null
    private val memoryInfo = ActivityManager.MemoryInfo()

    /**
     * Counts `tick` calls; since it starts at 0, the first tick scans.
     */
    private var ticks = 0L
    /**
     * -1 means no bucket has been seen yet, so the first bucket only gets recorded.
     */
    private var lastBucket = -1
    /**
     * Per pid utime+stime from the previous scan; the whole map is replaced each scan, so exited
     * pids drop out.
     */
    private var prevProcTicks = HashMap<Int, Long>()
    private var prevProcMs = 0L
    /**
     * Per pid (comm, resolved name); the resolved name is reused only while comm is unchanged.
     */
    private val procNames = HashMap<Int, Pair<String, String>>()

    /**
     * -1 means no game process is tracked; the same holds for `legacyPid`.
     */
    private var gamePid = -1
    private var threadBaseline = HashMap<Int, ThreadTicks>()
    private var threadBaselineMs = 0L

    private var legacyPid = -1
    private var legacyBaseline = HashMap<Int, ThreadTicks>()
    private var legacyBaselineMs = 0L

    /**
     * One entry per scan or thread sample; `properties` reports each list as a 95th percentile.
     */
    private val wineserverPct = ArrayList<Int>()
    private val gameRssMb = ArrayList<Int>()
    private val appPssMb = ArrayList<Int>()
    private val hotThreads = ArrayList<ThreadHot>()
    private val legacyHotThreads = ArrayList<ThreadHot>()
    /**
     * -1 until the first memory sample.
     */
    private var availMinMb = -1L
    /**
     * Lets `sampleMemory` count only false-to-true changes of the system low-memory flag.
     */
    private var lastLowMemory = false
    private var lowMemoryEvents = 0
    private var gamePidSeenMs = 0L
    private var firstPickDone = false

    /**
     * Set from any thread without the lock; stays set until `pickHotThread` actually runs a pick.
     */
    @Volatile private var pickRequested = false

    @Volatile
    var hotPick: HotPick? = null
        private set

    @Volatile
    var latestWineserverPct: Int? = null
        private set

    @Volatile
    var latestGamePct: Int? = null
        private set

    @Volatile
    var latestAvailMb: Long? = null
        private set

    @Volatile
    var latestLowMemory: Boolean = false
        private set

    /**
     * Includes both trim callbacks and low-memory flag changes seen by `sampleMemory`.
     */
    val lowMemoryEventCount get() = synchronized(lock) { lowMemoryEvents }

    fun requestHotPick() {
        pickRequested = true
    }

    private val trimCallbacks = object : ComponentCallbacks2 {
        @Suppress("EmptyFunctionBlock")
        override fun onConfigurationChanged(newConfig: Configuration) = Unit

        @Suppress("EmptyFunctionBlock")
        @Deprecated("Deprecated in ComponentCallbacks")
        override fun onLowMemory() = Unit

        // Only the RUNNING_LOW and RUNNING_CRITICAL levels count.
        override fun onTrimMemory(level: Int) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            ) {
                synchronized(lock) { lowMemoryEvents += 1 }
            }
        }
    }

    fun start(context: Context) {
        // Unregisters callbacks left by an earlier `start`, so they are not registered twice.
        stop()
        synchronized(lock) {
            ticks = 0L
            lastBucket = -1
            prevProcTicks = HashMap()
            prevProcMs = 0L
            procNames.clear()
            gamePid = -1
            threadBaseline = HashMap()
            threadBaselineMs = 0L
            legacyPid = -1
            legacyBaseline = HashMap()
            legacyBaselineMs = 0L
            wineserverPct.clear()
            gameRssMb.clear()
            appPssMb.clear()
            hotThreads.clear()
            legacyHotThreads.clear()
            availMinMb = -1L
            lastLowMemory = false
            lowMemoryEvents = 0
            gamePidSeenMs = 0L
            firstPickDone = false
            pickRequested = false
            hotPick = null
            latestWineserverPct = null
            latestGamePct = null
            latestAvailMb = null
            latestLowMemory = false
            // A non-null `appContext` is what `stop` uses to tell that a session is running.
            appContext = context.applicationContext
            packageName = context.packageName
            activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        }
        // Registration happens outside the lock, and any failure is ignored.
        runCatching { context.applicationContext.registerComponentCallbacks(trimCallbacks) }
    }

    fun stop() {
        // Swapping to null under the lock makes a second `stop` return early.
        val ctx = synchronized(lock) {
            val current = appContext
            appContext = null
            current
        } ?: return
        runCatching { ctx.unregisterComponentCallbacks(trimCallbacks) }
    }

    // Scans processes and memory every 20 ticks, samples threads when the bucket changes and
    // picks the hot thread on request or once the game process has been seen for a minute.
    fun tick(lastBucket: Int) {
        synchronized(lock) {
            // Scans run on ticks 0, 20, 40 and so on; failures in scanning or memory sampling are
            // swallowed.
            if (ticks % 20L == 0L) {
                runCatching { scan() }
                runCatching { sampleMemory() }
            }
            ticks += 1L

            val previousBucket = this.lastBucket
            if (lastBucket != previousBucket) {
                // Needs a previous bucket, so the first bucket change only records the bucket.
                if (previousBucket >= 0) runCatching { sampleThreads() }
                this.lastBucket = lastBucket
            }

            // If the game baseline is 1 s old or less, `pickHotThread` returns early and the
            // request stays pending.
            if (gamePid >= 0 &&
                (pickRequested || (!firstPickDone && SystemClock.elapsedRealtime() - gamePidSeenMs >= 60_000L))
            ) {
                runCatching { pickHotThread(readThreadTicks(gamePid), SystemClock.elapsedRealtime()) }
            }
        }
    }

    fun properties(): Map<String, Any> = synchronized(lock) {
        // Closes the current thread interval so the summary includes it; this also moves the
        // baselines forward.
        runCatching { sampleThreads() }

        buildMap {
            // Legacy samples give `hot_thread_*`, and filter-picked game samples give
            // `hot_thread_pick_*`.
            hottestName(legacyHotThreads)?.let { put("hot_thread_name", it) }
            p95(legacyHotThreads.map { it.pct })?.let { put("hot_thread_pct_p95", it) }
            hottestName(hotThreads)?.let { put("hot_thread_pick_name", it) }
            p95(hotThreads.map { it.pct })?.let { put("hot_thread_pick_pct_p95", it) }
            p95(wineserverPct)?.let { put("wineserver_pct_p95", it) }
            p95(gameRssMb)?.let { put("game_rss_p95_mb", it) }
            p95(appPssMb)?.let { put("app_pss_p95_mb", it) }
            // Left out until memory has been sampled at least once.
            if (availMinMb >= 0L) put("avail_ram_min_mb", availMinMb)
            put("low_memory_events", lowMemoryEvents)
        }
    }

    /**
     * The name with the most samples wins, and ties go to the higher peak. Example: A with [50,
     * 60] beats B with [90].
     */
    private fun hottestName(list: List<ThreadHot>): String? {
        return list.groupBy { it.name }
            .maxWithOrNull(compareBy({ it.value.size }, { it.value.maxOf { h -> h.pct } }))
            ?.key
    }

    private fun p95(values: List<Int>): Int? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // With 10 values, ceil(9.5)=10, minus 1 gives index 9, the largest; with 1 value the index
        // is 0.
        val idx = ceil(sorted.size * 0.95).toInt().minus(1).coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    private fun sampleMemory() {
        // PSS is in kilobytes; non-positive readings are skipped.
        val pssKb = Debug.getPss()
        if (pssKb > 0L) appPssMb += (pssKb / 1024L).toInt()

        activityManager?.let { am ->
            am.getMemoryInfo(memoryInfo)
            val avail = memoryInfo.availMem / (1024L * 1024L)
            if (availMinMb < 0L || avail < availMinMb) availMinMb = avail
            // Counts only a rising edge, not every sample that reports low memory.
            if (memoryInfo.lowMemory && !lastLowMemory) lowMemoryEvents += 1
            lastLowMemory = memoryInfo.lowMemory
            latestAvailMb = avail
            latestLowMemory = memoryInfo.lowMemory
        }
    }

    private class ThreadTicks(val name: String, val total: Long)
    private class ThreadHot(val name: String, val pct: Int)

    private fun scan() {
        /**
         * Only numeric entries, which are the process directories.
         */
        val procs = File("/proc").listFiles { f -> f.name.isNotEmpty() && f.name[0].isDigit() } ?: return
        val now = SystemClock.elapsedRealtime()
        /**
         * On the first scan dt is 0, so only baselines are recorded.
         */
        val dt = if (prevProcMs > 0L) (now - prevProcMs) / 1000.0 else 0.0
        val nowTicks = HashMap<Int, Long>()

        var bestGamePid = -1; var bestGamePct = 0
        var bestLegacyPid = -1; var bestLegacyPct = 0
        var wineTotal: Int? = null

        procs.forEach { dir ->
            val pid = dir.name.toIntOrNull() ?: return@forEach
            if (pid == selfPid) return@forEach
            try {
                // Skips processes owned by another uid.
                if (Os.stat(dir.path).st_uid != uid) return@forEach
                val fields = ProcStatParser.parse(File(dir, "stat").readText()) ?: return@forEach
                val total = fields.utime + fields.stime
                nowTicks[pid] = total

                // A changed comm, for example after an exec, forces cmdline to be read again.
                val name = procNames[pid]?.takeIf { it.first == fields.comm }?.second
                    ?: processName(dir, fields.comm).also { procNames[pid] = fields.comm to it }

                // A pid first seen this scan only gets a baseline; its percentage starts on the
                // next scan.
                val prev = prevProcTicks[pid] ?: return@forEach
                if (dt <= 0.0) return@forEach
                val pct = ProcStatParser.cpuPercent(total - prev, dt, clkTck)
                val lower = name.lowercase(Locale.US)
                val isWine = lower == "wineserver"

                // Legacy candidates may include the app's own package-named processes.
                if (!isWine && lower !in ProcStatParser.excludedProcessNames) {
                    if (pct > bestLegacyPct) {
                        bestLegacyPct = pct
                        bestLegacyPid = pid
                    }
                }

                // Game candidates stop here for processes whose name starts with the package name.
                if (packageName?.let { name.startsWith(it) } == true) return@forEach
                // Percentages from all wineserver processes are summed.
                if (isWine) wineTotal = (wineTotal ?: 0) + pct
                else if (lower !in ProcStatParser.excludedProcessNames && pct > bestGamePct) {
                    bestGamePct = pct; bestGamePid = pid
                }
            } catch (e: Exception) {
                // Process vanished or is unreadable; skip it.
            }
        }

        prevProcTicks = nowTicks
        prevProcMs = now
        /**
         * Drops cached names of pids that were not read this scan.
         */
        procNames.keys.retainAll(nowTicks.keys)

        wineTotal?.let { wineserverPct += it }
        /**
         * Null when no wineserver had a measurable interval this scan.
         */
        latestWineserverPct = wineTotal

        if (bestLegacyPid >= 0) {
            // Baselines reset only when the tracked pid changes.
            if (bestLegacyPid != legacyPid) {
                legacyPid = bestLegacyPid
                legacyBaseline = readThreadTicks(legacyPid)?.let { HashMap(it) } ?: HashMap()
                legacyBaselineMs = now
            }
            // RSS of the legacy pid feeds `game_rss_p95_mb` on every scan that finds one.
            readRssMb(legacyPid)?.let { gameRssMb += it }
        }

        if (bestGamePid >= 0) {
            // Keeps its last value on scans that find no game process.
            latestGamePct = bestGamePct
            // A new game process clears the pick and restarts the 60-second first-pick clock.
            if (bestGamePid != gamePid) {
                gamePid = bestGamePid
                threadBaseline = readThreadTicks(gamePid)?.let { HashMap(it) } ?: HashMap()
                threadBaselineMs = now
                gamePidSeenMs = now
                firstPickDone = false
                hotPick = null
            }
        }
    }

    private fun sampleThreads() {
        sampleLegacyThreads()
        val pid = gamePid
        if (pid < 0 || threadBaselineMs == 0L) return
        val now = SystemClock.elapsedRealtime()
        val dt = (now - threadBaselineMs) / 1000.0
        // If the task directory can't be listed, tracking of the game pid is cleared.
        val snap = readThreadTicks(pid) ?: run {
            gamePid = -1; threadBaseline = HashMap(); threadBaselineMs = 0L; hotPick = null; return
        }
        // Runs before the baseline is replaced, so it measures against the same interval; this
        // refreshes `hotPick` whenever the interval is over 1 s.
        pickHotThread(snap, now)
        // Intervals of 1 s or less are not recorded, but the baseline still moves forward.
        if (dt > 1.0) {
            HotThreadFilter.pick(candidates(pid, snap), pid)?.let { w ->
                hotThreads += ThreadHot(w.name, ProcStatParser.cpuPercent(w.totalTicks, dt, clkTck))
            }
        }
        threadBaseline = HashMap(snap)
        threadBaselineMs = now
    }

    private fun sampleLegacyThreads() {
        val pid = legacyPid
        if (pid < 0 || legacyBaselineMs == 0L) return
        val now = SystemClock.elapsedRealtime()
        val dt = (now - legacyBaselineMs) / 1000.0
        val snap = readThreadTicks(pid) ?: run {
            legacyPid = -1; legacyBaseline = HashMap(); legacyBaselineMs = 0L; return
        }
        if (dt > 1.0) {
            // Threads missing from the baseline were created during the interval and are skipped.
            snap.mapNotNull { (tid, t) ->
                val base = legacyBaseline[tid] ?: return@mapNotNull null
                t.name to ProcStatParser.cpuPercent(t.total - base.total, dt, clkTck)
            }.maxByOrNull { it.second }?.let { (name, pct) -> legacyHotThreads += ThreadHot(name, pct) }
        }
        legacyBaseline = HashMap(snap)
        legacyBaselineMs = now
    }

    private fun pickHotThread(mapSnap: Map<Int, ThreadTicks>?, now: Long) {
        val snap = mapSnap ?: return
        // Returns without clearing the request when there is no baseline or the interval is 1 s or
        // less.
        if (threadBaselineMs == 0L || (now - threadBaselineMs) / 1000.0 <= 1.0) return
        pickRequested = false
        firstPickDone = true
        // If the filter returns null, the earlier `hotPick` stays.
        HotThreadFilter.pick(candidates(gamePid, snap), gamePid)?.let { hotPick = HotPick(gamePid, it.tid, it.name) }
    }

    /**
     * Deltas are taken against the game baseline, so `pid` should be the game pid.
     */
    private fun candidates(pid: Int, snap: Map<Int, ThreadTicks>): List<HotThreadFilter.Candidate> =
        snap.mapNotNull { (tid, t) ->
            val base = threadBaseline[tid] ?: return@mapNotNull null
            HotThreadFilter.Candidate(pid, tid, t.name, t.total - base.total)
        }

    private fun readThreadTicks(pid: Int): Map<Int, ThreadTicks>? {
        // Null when the task directory can't be listed.
        val tasks = File("/proc/$pid/task").listFiles() ?: return null
        val out = HashMap<Int, ThreadTicks>(tasks.size)
        tasks.forEach { t ->
            val tid = t.name.toIntOrNull() ?: return@forEach
            val f = try {
                ProcStatParser.parse(File(t, "stat").readText())
            } catch (e: Exception) {
                null
            } ?: return@forEach
            // Threads whose stat can't be read or parsed are left out.
            out[tid] = ThreadTicks(f.comm, f.utime + f.stime)
        }
        return out
    }

    private fun processName(dir: File, comm: String): String {
        val cmdline = try {
            // Any read failure gives an empty string, which is passed on together with comm.
            File(dir, "cmdline").readBytes().toString(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
        return ProcStatParser.processName(cmdline, comm)
    }

    private fun readRssMb(pid: Int): Int? = try {
        // The second statm field is resident pages. Example: 25600 pages × 4096 bytes = 100 MiB.
        val resident = File("/proc/$pid/statm").readText().trim().split(' ').getOrNull(1)
            ?.toLongOrNull()
        resident?.let { ((it * pageSize) / (1024L * 1024L)).toInt() }
    } catch (e: Exception) {
        null
    }
}
