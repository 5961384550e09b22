/*
 * Samples a game session once per HUD tick, with all mutable state guarded by one lock. start()
 * resets everything and opens a buffer, tick() appends one sample per rendering tick, and
 * properties() closes the buffer, computes the verdict and publishes the series that seriesFor()
 * hands out. Each tick turns new frame timestamps into deltas, which feed the frame-time
 * histogram, missed-vsync counts and stutter counts. The hot thread is read from /proc every tick,
 * with a full task walk on every fifth tick. /proc/vmstat and the DXVK state cache are booked into
 * 5-minute windows counted from the first frame, and the cache's incremental scan runs on a single
 * background thread.
 */
package app.jalmetra.powercontrol.metrics

import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.utils.PerfGpuClock
import app.jalmetra.utils.ProcStatFields
import app.jalmetra.utils.ProcStatParser
import app.jalmetra.utils.SessionSample
import app.jalmetra.utils.SessionSampleBuffer
import app.jalmetra.utils.SessionSeries
import app.jalmetra.utils.SessionVerdict
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Captures the per-second samples behind the session verdict, and derives the verdict's own
 * counters on the spot (the frame-time histogram, stutters, missed vsyncs, state-cache growth).
 */
object SessionPerfSampler {
    /**
     * Guards every field below that start, tick and properties share; seriesFor does not take it
     * and relies on lastSeries being volatile.
     */
    private val lock = Any()
    /**
     * Non-null only between start and properties, so tick returns early before a session starts
     * and after it ends.
     */
    private var buffer: SessionSampleBuffer? = null
    /**
     * Nanosecond timestamp of the newest frame already turned into a delta; zero means none yet,
     * so a session's first frame yields no delta.
     */
    private var lastFrameNs = 0L

    /** Frame times in whole milliseconds, bins 0..200; the last bin takes everything longer. */
    private val histogramMs = LongArray(201)

    /** The series of the last finished session, published by [properties]. */
    @Volatile
    private var lastSeries: SessionSeries? = null

    /** Returns the last series only when it belongs to the reported `gameplay_sec`. */
    internal fun seriesFor(gameplaySec: Int?): SessionSeries? {
        // Reads the volatile field once so the check and the return see the same series even if
        // properties replaces it meanwhile.
        val series = lastSeries
        // A null gameplaySec never matches; a series stored with 1800 is returned only for 1800.
        return series?.takeIf { gameplaySec != null && it.gameplaySec == gameplaySec }
    }
    /**
     * Elapsed-realtime ms of the first tick with a finite, positive fps; zero until then, and
     * gameplay seconds and windows count from it.
     */
    private var firstFrameMs = 0L
    /**
     * Found at start; if discovery fails it stays null, and later reads of it are wrapped in
     * runCatching.
     */
    private var gpuCurPath: String? = null
    private var gpuMaxPath: String? = null
    /**
     * Taken from PerfGpuClock, or else the highest available GPU frequency divided by 1000 (900000
     * gives 900).
     */
    private var gpuTopMhz: Int? = null
    /**
     * Highest available CPU frequency in kHz; capActive compares the profile's max cap against it.
     */
    private var maxAvailableCpuKhz: Long? = null
    /**
     * Null when no cluster cores are known, so walkTasks returns null and clusterBusiestPct stays
     * null.
     */
    private var taskWalk: TaskWalk? = null
    /**
     * Kept from the last walk so the ticks between walks repeat it.
     */
    private var lastClusterBusiestPct: IntArray? = null
    private var walkTick = 0
    /**
     * Low-memory event total at the previous rendering tick; a higher total flags lowMemoryRose on
     * the next sample.
     */
    private var lastLowMemoryEvents = 0
    /**
     * Settled ticks with a hot reading, per thread name; the most counted name goes to the
     * verdict.
     */
    private val hotNames = HashMap<String, Int>()
    /**
     * Only a finite, positive rate is stored, so a tick reporting 0 or NaN keeps the last good
     * value.
     */
    private var lastRefreshHz = 0f

    /** Seconds after the first frame with no frames rendered and an idle GPU. */
    private var stillSec = 0

    /**
     * Written by armStateCache, which takes no lock, and taken and cleared by start.
     */
    @Volatile
    private var nextCache: CacheTarget? = null
    private var cacheTarget: CacheTarget? = null
    /**
     * Null until a file is located; after that, ticks only measure its length.
     */
    private var cacheFile: File? = null
    private var cacheHeader: DxvkStateCache.Header? = null
    private var cacheScanner: DxvkStateCache.Incremental? = null
    /**
     * Highest length seen; growth is booked only past it, so a file that shrinks adds nothing.
     */
    private var cacheHighBytes = 0L
    /**
     * Time of the last directory listing, zero before the first, used for the 30s throttle.
     */
    private var cacheListedMs = 0L
    private val cacheGrowth = WindowCounter()
    /**
     * True while a pass is queued or running, so a tick never queues a second one.
     */
    private val cacheScanQueued = AtomicBoolean(false)
    /**
     * Created on the first scan, so sessions without a variable cache start no thread.
     */
    private val cacheScanExecutor: ExecutorService by lazy {
        // One thread keeps passes over the same Incremental from overlapping; as a daemon thread
        // it does not keep the JVM alive.
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "dxvk-cache-scan").apply { isDaemon = true }
        }
    }

    /**
     * Ticks per second for utime and stime; 100 if sysconf throws, and never below 1.
     */
    private val clkTck: Long = runCatching {
        Os.sysconf(OsConstants._SC_CLK_TCK)
    }.getOrDefault(100L).coerceAtLeast(1)

    /**
     * Holds one tick's frame deltas; its size bounds how many frames one tick can hand to
     * newFrameDeltas.
     */
    private val deltaScratch = LongArray(FrameTimeRing.capacity())

    /**
     * -1 marks that no baseline exists yet, so the next read gives no reading.
     */
    private var prevUtime = -1L
    private var prevStime = -1L

    /**
     * One read of the hot thread: its CPU share, user/sys ticks, state, core and the
     * voluntary/involuntary context switches per second.
     */
    private class HotReading(
        val pct: Int,
        val user: Int,
        val sys: Int,
        val state: Char,
        val core: Int?,
        val vol: Int?,
        val invol: Int?,
    )

    /** [fields] is the task walk's read of the same thread when the walk ran this tick. */
    private fun readHot(
        hot: SessionProcessTelemetry.HotPick?,
        nowMs: Long,
        fields: ProcStatFields?,
    ): HotReading? {
        /**
         * With no pick, tracking is cleared so the next pick starts from fresh baselines.
         */
        if (hot == null) {
            resetHot(null)
            return null
        }
        /**
         * Baselines of a different thread would give meaningless deltas, so they are dropped on a
         * change of pick.
         */
        if (hot != tracked) resetHot(hot)
        val statPath = "/proc/${hot.pid}/task/${hot.tid}"
        /**
         * On walk ticks the walk's parse is reused instead of reading stat a second time.
         */
        val stat = fields ?: try {
            ProcStatParser.parse(File("$statPath/stat").readText())
        } catch (e: Exception) {
            null
        }
        /**
         * The thread could not be read, for example because it exited, so a new pick is requested
         * and the baselines are left untouched.
         */
        if (stat == null) {
            SessionProcessTelemetry.requestHotPick()
            return null
        }
        /**
         * Null when status cannot be read or parsed, which makes vol and invol null for this tick
         * and the next.
         */
        val ctxtNow = try {
            File("$statPath/status").bufferedReader().use { ProcStatParser.parseCtxtSwitches(it.lineSequence()) }
        } catch (e: Exception) {
            null
        }
        val prevMs = prevHotMs
        /**
         * Ticks one second apart give 1.0.
         */
        val elapsed = (nowMs - prevMs) / 1000.0
        /**
         * The first read after a reset only sets the baselines below.
         */
        val out = if (prevMs <= 0L || prevUtime < 0L || elapsed <= 0.0) {
            null
        } else {
            // Deltas are clamped at zero. Example: utime 500 to 560 and stime 100 to 110 over 1.0
            // s give cpuPercent 70 ticks, 1.0 s and clkTck.
            val deltaUtime = (stat.utime - prevUtime).coerceAtLeast(0L)
            val deltaStime = (stat.stime - prevStime).coerceAtLeast(0L)
            // Copied before prevCtxt is overwritten below.
            val prevCtxt = this.prevCtxt
            HotReading(
                pct = ProcStatParser.cpuPercent(deltaUtime + deltaStime, elapsed, clkTck),
                user = deltaUtime.toInt(),
                sys = deltaStime.toInt(),
                state = stat.state,
                core = stat.processor,
                vol = if (ctxtNow == null || prevCtxt == null) {
                    // Index 0 is voluntary and index 1 involuntary; for example, 2000 to 2300 over
                    // 1.5 s gives 200 per second.
                    null
                } else {
                    ((ctxtNow[0] - prevCtxt[0]).coerceAtLeast(0L) / elapsed).roundToInt()
                },
                invol = if (ctxtNow == null || prevCtxt == null) {
                    null
                } else {
                    ((ctxtNow[1] - prevCtxt[1]).coerceAtLeast(0L) / elapsed).roundToInt()
                },
            )
        }
        /**
         * Baselines advance on every successful read, including the first one after a reset.
         */
        prevUtime = stat.utime
        prevStime = stat.stime
        prevCtxt = ctxtNow
        prevHotMs = nowMs
        /**
         * Applies when the picked thread is under 50% while the whole game is above 100%.
         */
        if (out != null && out.pct < 50 &&
            (SessionProcessTelemetry.latestGamePct ?: 0) > 100
        ) {
            // The game is busy but the picked thread is not; ask for a fresh pick after 30s of that.
            val since = lowHotSinceMs
            // Starts the 30s timer on the first such tick.
            if (since == 0L) {
                lowHotSinceMs = nowMs
            } else if (nowMs - since >= 30_000L) {
                SessionProcessTelemetry.requestHotPick()
                lowHotSinceMs = 0L
            }
            return out
        }
        /**
         * Any other tick resets the timer, so the 30s must run without a break.
         */
        lowHotSinceMs = 0L
        return out
    }

    /**
     * Context-switch counters from the last status read, or null.
     */
    private var prevCtxt: LongArray? = null
    /**
     * Time of the last successful read; zero means none.
     */
    private var prevHotMs = 0L

    /** When the hot thread started reading low while the game as a whole stayed busy. */
    private var lowHotSinceMs = 0L
    /**
     * The pick that the baselines belong to, compared by equality in readHot.
     */
    private var tracked: SessionProcessTelemetry.HotPick? = null

    /**
     * Major faults and reclaim scans from /proc/vmstat, booked per window. Reading stops after
     * three failures in a row.
     */
    private var vmPrev: VmStat.Reading? = null
    private val majorFaults = WindowCounter()
    private val reclaimed = WindowCounter()
    /**
     * Becomes true only after a second successful read; until then properties passes null fault
     * and reclaim lists.
     */
    private var vmRead = false
    /**
     * Consecutive failures; any success resets the count to zero.
     */
    private var vmFailures = 0

    /**
     * For example, major faults going from 1000 to 1040 between ticks book 40 to window minute.
     */
    private fun readVmStat(minute: Int) {
        if (vmFailures >= 3) return
        val now = try {
            File("/proc/vmstat").bufferedReader().use { VmStat.parse(it.lineSequence()) }
        } catch (e: Exception) {
            null
        }
        if (now == null) {
            vmFailures++
            return
        }
        vmFailures = 0
        val prev = vmPrev
        vmPrev = now
        // The first read only establishes the baseline: the counters are cumulative since boot.
        if (prev == null) return
        // Marks that at least one real delta has been booked.
        vmRead = true
        majorFaults.add(minute, now.majorFaults - prev.majorFaults)
        reclaimed.add(minute, now.reclaimScanned - prev.reclaimScanned)
    }

    /**
     * Length when the file was located, at least 12, and the offset the incremental scan starts
     * from.
     */
    private var cacheBaseBytes = 0L

    /**
     * exeBase is null when no program path was given.
     */
    private class CacheTarget(val dir: File, val exeBase: String?)

    /**
     * Arms the DXVK state cache lookup for the next [start]: [containerCacheDir] is searched,
     * preferring the cache named after the executable in [emProgramPath].
     */
    fun armStateCache(containerCacheDir: String?, emProgramPath: String?) {
        /**
         * Strips both kinds of path separator and a case-insensitive .exe, so "D:\\games\\run.EXE"
         * gives "run"; an empty result becomes null.
         */
        val exeBase = emProgramPath
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.replace(Regex("\\.exe$", RegexOption.IGNORE_CASE), "")
            ?.ifEmpty { null }
        /**
         * A null or blank directory disarms the lookup for the next start.
         */
        val dir = containerCacheDir?.takeIf { it.isNotBlank() }
        nextCache = dir?.let { CacheTarget(File(it), exeBase) }
    }

    /**
     * Finds the cache file: the one named after the executable, or else the newest cache modified
     * since launch, listing at most every 30s and only in the first 10 minutes after the first frame.
     */
    private fun locateStateCache(target: CacheTarget, nowMs: Long): File? {
        // The exact name is checked on every call, with no throttle and no 10-minute limit.
        target.exeBase?.let {
            File(target.dir, "$it.dxvk-cache").takeIf { f -> f.isFile }?.let { f -> return f }
        }
        val elapsed = nowMs - firstFrameMs
        if (elapsed > 10 * 60_000L) return null
        // Listing is skipped within 30s of the previous listing.
        if (cacheListedMs != 0L && nowMs - cacheListedMs < 30_000L) return null
        cacheListedMs = nowMs
        // Wall-clock time of the first frame, estimated as now minus elapsed; caches last modified
        // before it are ignored.
        val launched = System.currentTimeMillis() - elapsed
        // listFiles returns null for a missing directory, and the whole result is then null.
        return target.dir.listFiles { f -> f.name.endsWith(".dxvk-cache") }
            ?.filter { it.lastModified() >= launched }
            ?.maxByOrNull { it.lastModified() }
    }

    /** Books the cache file's growth per window; the first read only sets the baseline. */
    private fun readStateCache(nowMs: Long, minute: Int) {
        val target = cacheTarget ?: return
        var file = cacheFile
        if (file == null) {
            // If nothing is found, the next tick tries again.
            file = locateStateCache(target, nowMs) ?: return
            cacheFile = file
            cacheHeader = DxvkStateCache.readHeader(file)
            // The length at location is the baseline, so growth from before it is never booked.
            cacheBaseBytes = file.length().coerceAtLeast(12L)
            cacheHighBytes = cacheBaseBytes
            cacheGrowth.touch(minute)
            // Only a header marked variable gets an incremental scanner.
            if (cacheHeader?.variable == true) {
                val inc = DxvkStateCache.Incremental(file, cacheBaseBytes)
                scanCache(inc)
                cacheScanner = inc
            }
            return
        }
        val now = file.length()
        cacheGrowth.touch(minute)
        // With a high mark of 40000 and a length of 46000, 6000 is booked and the mark becomes
        // 46000; a later 45000 books nothing.
        val grew = now > cacheHighBytes
        if (grew) {
            cacheGrowth.add(minute, now - cacheHighBytes)
            cacheHighBytes = now
        }
        val scanner = cacheScanner
        // Scans after growth, or keeps scanning until the scanner has caught up.
        if (scanner != null && (grew || !scanner.caughtUp)) scanCache(scanner)
    }

    /** Advances the incremental scan on a background thread, with at most one pass queued. */
    private fun scanCache(inc: DxvkStateCache.Incremental) {
        // Returns if a pass is already queued or running.
        if (!cacheScanQueued.compareAndSet(false, true)) return
        try {
            // If execute throws, the catch below clears the flag so later ticks can try again.
            cacheScanExecutor.execute {
                try {
                    // Each pass is capped at 50ms.
                    val deadline = SystemClock.elapsedRealtime() + 50
                    // The stop predicate turns true 50ms after the pass starts.
                    inc.advance { SystemClock.elapsedRealtime() > deadline }
                } finally {
                    cacheScanQueued.set(false)
                }
            }
        } catch (e: Exception) {
            cacheScanQueued.set(false)
        }
    }

    /**
     * Null when no cache file was found; otherwise compiles per window from growth and entry size,
     * plus the tessellation flag of the latest scan, which is null without a scanner.
     */
    private fun stateCacheResult(): Pair<List<Int>, Boolean?>? {
        cacheFile ?: return null
        val header = cacheHeader
        val latest = cacheScanner?.latest
        return DxvkStateCache.compilesByWindow(cacheGrowth.toList(), DxvkStateCache.entryBytes(header, latest)) to latest?.tessellation
    }

    /**
     * Writes new frame deltas into deltaScratch and returns how many. For example, with
     * lastFrameNs 100, frames [90,100,116,133] and step 1, it gives 16 and 17 and moves
     * lastFrameNs to 133.
     */
    private fun newFrameDeltas(frames: LongArray, count: Int, step: Int): Int {
        // A step of 0 or below is treated as 1.
        val stride = step.coerceAtLeast(1)
        var prev = lastFrameNs
        var produced = 0
        var i = 0
        while (i < count) {
            val f = frames[i]
            i += stride
            // Frames at or before the last one seen on an earlier tick were already counted.
            if (f <= lastFrameNs) continue
            // The prev check means the very first frame of a session yields no delta.
            if (prev > 0L && f > prev) {
                deltaScratch[produced++] = f - prev
            }
            prev = f
        }
        lastFrameNs = prev
        return produced
    }

    /**
     * Walks on ticks 0, 5, 10 and so on while a hot thread exists; losing the pick resets the
     * counter and the cached shares.
     */
    private fun walkDue(hot: SessionProcessTelemetry.HotPick?): Boolean {
        if (hot == null) {
            walkTick = 0
            lastClusterBusiestPct = null
            taskWalk?.reset()
            return false
        }
        return (walkTick++ % 5) == 0
    }

    private fun walkTasks(hot: SessionProcessTelemetry.HotPick?, nowMs: Long): TaskWalk.Pass? {
        val walk = taskWalk ?: return null
        if (hot == null) {
            walk.reset()
            return null
        }
        // Walks the picked process's tasks, passing the hot tid so the pass can return that
        // thread's fields.
        return walk.pass(File("/proc/${hot.pid}/task"), hot.pid, hot.tid, nowMs)
    }

    /**
     * Clears all baselines and the low-share timer, and records the new pick, which may be null.
     */
    private fun resetHot(hot: SessionProcessTelemetry.HotPick?) {
        tracked = hot
        prevUtime = -1L
        prevStime = -1L
        prevCtxt = null
        prevHotMs = 0L
        lowHotSinceMs = 0L
    }

    /** Whether a power profile is capping the CPU, or the tuner has caps, while the game runs. */
    private fun capActive(): Boolean = runCatching {
        // Any exception gives false. A cap counts if it is between 1 and the available maximum,
        // for example 2400000 against 3000000; tuner caps count when latestTunerCaps() is
        // non-null.
        PowerManager.isGameStarted && PowerManager.isDriverSupported &&
            PowerManager.isProfilePowerControlEnabled &&
            (
                maxAvailableCpuKhz.let { max ->
                    max != null && PowerManager.currentProfile.maxCpuFreq
                        .let { cap -> 1L <= cap && cap < max }
                } || PowerManager.latestTunerCaps() != null
                )
    }.getOrDefault(false)

    /** Resets all session state and starts a new sample buffer. */
    fun start() {
        synchronized(lock) {
            // One slot per CPU cluster.
            buffer = SessionSampleBuffer(PowerTelemetry.clusterMaxKhz.size)
            lastSeries = null
            firstFrameMs = 0L
            lastFrameNs = 0L
            histogramMs.fill(0L)
            // Each discovery that fails becomes null instead of aborting start.
            gpuCurPath = runCatching { PerfGpuClock.discoverCurPath() }.getOrNull()
            gpuMaxPath = runCatching { PerfGpuClock.maxPath(gpuCurPath) }.getOrNull()
            gpuTopMhz = runCatching { PerfGpuClock.topMhz(gpuCurPath) }.getOrNull()
                ?: runCatching { PowerManager.getAvailableGpuFrequencies().maxOrNull()?.let { (it / 1000L).toInt() } }.getOrNull()
            maxAvailableCpuKhz = runCatching { PowerManager.getAvailableCpuFrequencies().maxOrNull() }.getOrNull()
            taskWalk = PowerTelemetry.clusterCores.takeIf { it.isNotEmpty() }?.let { TaskWalk(it, clkTck) }
            resetHot(null)
            walkTick = 0
            lastClusterBusiestPct = null
            lastLowMemoryEvents = 0
            hotNames.clear()
            lastRefreshHz = 0f
            stillSec = 0
            // Consumes the armed target, so arming applies to one session only.
            cacheTarget = nextCache
            nextCache = null
            cacheFile = null
            cacheHeader = null
            cacheBaseBytes = 0L
            cacheScanner = null
            cacheHighBytes = 0L
            cacheListedMs = 0L
            cacheGrowth.clear()
            vmPrev = null
            vmRead = false
            vmFailures = 0
            majorFaults.clear()
            reclaimed.clear()
        }
    }

    /** Records one sample per HUD tick once the first frame has rendered. */
    fun tick(
        frames: LongArray,
        frameCount: Int,
        split: Int,
        currentFps: Float,
        refreshHz: Float,
        targetFps: Int,
        kernelCpu: CpuUsageReading?,
        gpuPct: Int?,
        cpuTemp: Int?,
        measuredW: Float?,
        batteryPct: Int?,
        rtkActive: Boolean,
    ) {
        synchronized(lock) {
            // Before start or after properties, a tick records nothing.
            val buffer = buffer ?: return
            if (refreshHz.isFinite() && refreshHz > 0f) lastRefreshHz = refreshHz
            val nowMs = SystemClock.elapsedRealtime()
            // Shadows the parameter: from here on, frameCount is the number of new deltas.
            val frameCount = newFrameDeltas(frames, frameCount, split)
            val hot = SessionProcessTelemetry.hotPick
            // Called on every tick, rendering or not, so the walk cadence keeps going.
            val walkDue = walkDue(hot)
            val walk = if (walkDue) walkTasks(hot, nowMs) else null
            if (walk != null) lastClusterBusiestPct = walk.clusterBusiestPct
            // Passes the walk's read of the same thread, or null on ticks without a walk.
            val hotReading = readHot(hot, nowMs, walk?.tracked)
            val rendering = currentFps.isFinite() && currentFps > 0f
            if (rendering && firstFrameMs == 0L) firstFrameMs = nowMs
            // Counting waits for the first frame: loading is not a freeze.
            if (firstFrameMs != 0L && !rtkActive) {
                // Counts consecutive still ticks; any rendering tick or busy GPU resets it, and
                // ticks with rtkActive leave it unchanged.
                stillSec = if (!rendering && (gpuPct ?: 0) <= 10) stillSec + 1 else 0
            }
            // Windows are 5 minutes of time since the first frame.
            if (firstFrameMs != 0L) {
                // Window index, not minutes: 7 minutes after the first frame, 420000 / 1000 / 300
                // gives 1.
                val minute = ((nowMs - firstFrameMs) / 1000 / 300).toInt()
                readVmStat(minute)
                readStateCache(nowMs, minute)
            }
            if (rendering) {
                val gameplaySec = ((nowMs - firstFrameMs) / 1000).toInt()
                // Histogram and stutters only count after the first 120 seconds of gameplay.
                val settled = gameplaySec >= 120
                // A refresh rate of 60 Hz gives 16.67 ms; 0 disables the vsync check.
                val target = if (refreshHz > 0f) 1000.0 / refreshHz else 0.0
                val cap = if (targetFps > 0) 1000.0 / targetFps else 0.0
                var missedVsync = 0
                repeat(frameCount) { i ->
                    val dt = deltaScratch[i] / 1e6
                    // Bins by whole milliseconds, with longer frames clamped into bin 200.
                    if (settled) histogramMs[dt.toInt().coerceIn(0, histogramMs.size - 1)]++
                    if (target <= 0.0) return@repeat
                    // A frame held to the FPS target is not a vsync judgment.
                    if (cap > 0.0 && abs(dt - cap) <= 1.0) return@repeat
                    // At 60 Hz, 33.4 ms gives k=2 within 1 ms of 33.33 and counts; 25 ms also
                    // rounds to 2 but is 8.3 ms off and does not count.
                    val k = (dt / target).roundToInt()
                    if (k >= 2 && abs(dt - k * target) <= 1.0) missedVsync++
                }
                // stutter threshold = 3× the live median
                val stutterMs = SessionVerdict.histogramMedianMs(histogramMs) * 3
                var slowFrames = 0
                // A zero median gives no threshold and no stutters. Integer ms: with a median of
                // 16, a 49.9 ms frame (49) counts against 48.
                if (settled && stutterMs > 0) {
                    for (i in 0 until frameCount) {
                        if (deltaScratch[i] / 1_000_000L > stutterMs) slowFrames++
                    }
                }

                val clusters = PowerTelemetry.latestClusterFreqs
                val lowMemTotal = SessionProcessTelemetry.lowMemoryEventCount
                // True only on ticks where the total rose since the previous rendering tick.
                val lowMemoryRose = lowMemTotal > lastLowMemoryEvents
                lastLowMemoryEvents = lowMemTotal

                if (settled && hotReading != null) {
                    // Uses the tracked pick's name, skipping picks without one.
                    tracked?.name?.let { hotNames[it] = (hotNames[it] ?: 0) + 1 }
                }
                // Kernel CPU figures are kept only when they come from /proc/stat.
                val kernel = kernelCpu.takeIf { it?.source == CpuUsageSource.PROC_STAT }
                // Prefers the telemetry GPU clock, and falls back to reading sysfs.
                val sysfsCur = PowerTelemetry.latestGpuClkMhz
                    ?: runCatching { PerfGpuClock.readMhz(gpuCurPath) }.getOrNull()
                val gpuMax = runCatching { PerfGpuClock.readMhz(gpuMaxPath) }.getOrNull()
                // Cluster frequencies are converted from kHz to MHz, with -1 where a value is
                // missing.
                buffer.add(
                    SessionSample(
                        gameplaySec = gameplaySec,
                        fps = currentFps,
                        frameCount = frameCount,
                        stutters = slowFrames,
                        missedVsync = missedVsync,
                        gpuPct = gpuPct,
                        gpuSysfsMhz = sysfsCur,
                        gpuMaxMhz = gpuMax,
                        cpuKernelPct = kernel?.percent,
                        cpuCorePct = kernel?.coreMaxPercent,
                        clusterFreqMhz = clusters.map { it.first?.div(1000)?.toInt() ?: -1 }.toIntArray(),
                        clusterFreq2Mhz = clusters.map { it.second?.div(1000)?.toInt() ?: -1 }.toIntArray(),
                        clusterBusiestPct = lastClusterBusiestPct,
                        batteryPct = batteryPct,
                        measuredW = measuredW,
                        cpuTempC = cpuTemp,
                        skinC = PowerTelemetry.latestSkinC,
                        hotThreadPct = hotReading?.pct,
                        hotUserTicks = hotReading?.user,
                        hotSysTicks = hotReading?.sys,
                        hotState = hotReading?.state,
                        hotCore = hotReading?.core,
                        hotVol = hotReading?.vol,
                        hotInvol = hotReading?.invol,
                        wineCpuPct = SessionProcessTelemetry.latestWineserverPct,
                        availMb = SessionProcessTelemetry.latestAvailMb?.toInt(),
                        lowMemory = SessionProcessTelemetry.latestLowMemory,
                        lowMemoryRose = lowMemoryRose,
                        capActive = capActive(),
                    )
                )
            }
        }
    }

    /**
     * Ends the session: computes the verdict properties and captures the series for
     * [seriesFor]. Returns an empty map when nothing was sampled.
     */
    fun properties(
        isPaused: Boolean,
        fpsBy5Min: List<FiveMinStats>,
        totals: Map<String, Any>?,
    ): Map<String, Any> {
        synchronized(lock) {
            // Clearing the buffer ends the session, so a second call returns an empty map.
            val buffer = this.buffer ?: return emptyMap()
            this.buffer = null
            // Cleared before compute, so if compute throws, seriesFor returns nothing.
            lastSeries = null
            // An empty session publishes no series.
            if (buffer.size == 0) return emptyMap()

            val cacheResult = stateCacheResult()
            val topCoreMhz = PowerTelemetry.clusterMaxKhz.map { (it / 1000L).toInt() }.toIntArray()
            val lowMemoryEvents = SessionProcessTelemetry.lowMemoryEventCount
            val result = SessionVerdict.compute(
                SessionVerdict.Input(
                    samples = buffer.toList(),
                    keepEvery = buffer.keepEvery,
                    topCoreMhz = topCoreMhz,
                    clusterCores = PowerTelemetry.clusterCores,
                    gpuTopMhz = gpuTopMhz,
                    hotName = hotNames.maxByOrNull { it.value }?.key,
                    lowMemoryEvents = lowMemoryEvents,
                    isPaused = isPaused,
                    targetFps = PowerManager.targetFps,
                    stutterShare = SessionVerdict.stutterShare(histogramMs),
                    fiveMin = fpsBy5Min,
                    totals = totals,
                    refreshHz = lastRefreshHz.toDouble(),
                    device = runCatching { CpuClusterLayout.device() }.getOrNull(),
                    majorFaults = majorFaults.takeIf { vmRead }?.toList(),
                    reclaimScanned = reclaimed.takeIf { vmRead }?.toList(),
                    cacheCompilesByWindow = cacheResult?.first,
                    cacheVariable = cacheResult?.second,
                ),
            )

            // Published only after compute succeeds, and keyed by the verdict's gameplaySec for
            // seriesFor.
            lastSeries = SessionSeries(
                buffer,
                result.gameplaySec,
                topCoreMhz,
                gpuTopMhz,
                lowMemoryEvents,
                isPaused,
                totals,
                PowerTelemetry.clusterCores,
                PowerManager.lastPowerCap,
            )
            // stillSec is the run of still seconds at the end of the session, since any rendering
            // tick reset it.
            return result.properties() + ("frames_stopped_s" to stillSec)
        }
    }
}
