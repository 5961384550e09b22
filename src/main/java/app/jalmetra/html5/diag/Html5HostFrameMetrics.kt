/*
 * Collects frame timings from the window's frame-metrics callback and samples CPU and GPU clocks
 * every 500 ms, both on one handler thread, into accumulators that cover one window. start resets
 * the accumulators, registers the listener on that thread and posts the sampler. Whichever of the
 * two first sees the window reach 10 s builds a JSON summary, passes it to onWindow and resets.
 * drain removes the listener, sets stopped so later callbacks return early, flushes the tail
 * window and quits the thread.
 */
package app.jalmetra.html5.diag

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.view.FrameMetrics
import android.view.Window
import app.jalmetra.powercontrol.metrics.GpuClock
import app.jalmetra.powercontrol.metrics.SystemMetricsSources
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Host-side frame timing for the HTML5 path.
 *
 *  - `FrameMetrics` via [Window.addOnFrameMetricsAvailableListener]: total frame, sync, command
 *    issue and swap durations, plus GPU duration and missed-deadline counts on API 31+.
 *  - Throttle telemetry: per-cluster CPU frequency, GPU frequency, thermal status, and the app's
 *    own CPU time.
 *
 * Per-window samples stream via [onWindow]; a partial window is flushed at [drain] time.
 */
class Html5HostFrameMetrics(
    private val context: Context,
    private val window: Window,
    private val onWindow: (JSONObject) -> Unit,
) {
    companion object {
        private const val TAG = "Html5HostFrameMetrics"
        /**
         * Both the sampler and the listener check this, so a window still closes when frames stop
         * arriving, at most one sampler tick late.
         */
        private const val WINDOW_MS = 10_000L
        private const val CLOCK_PERIOD_MS = 500L
    }

    private val thread = HandlerThread("Html5HostFrames").apply { start() }
    private val handler = Handler(thread.looper)
    // Every accumulator below is touched from two threads (the caller via start/drain, and the
    // handler thread via the sampler + frame listener) - one lock, held briefly.
    private val lock = Any()

    /**
     * Written by start and read in emitLocked, which decides whether frame counts or "unavailable"
     * are reported.
     */
    @Volatile private var observing = false
    /**
     * Set once, by drain; later sampler ticks and frame callbacks see it and do nothing.
     */
    private var stopped = false
    private var index = 0
    private var startMs = 0L
    private var startCpuMs = 0L

    private var totalMs = FloatList()
    private var gpuMs = FloatList()
    private var syncMs = FloatList()
    private var issueMs = FloatList()
    private var swapMs = FloatList()
    private var missedDeadline = 0
    private var droppedReported = 0

    // ---- system-clock telemetry ----
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    /**
     * n, curSumKhz and curMaxKhz come from scaling_cur_freq reads. capN and capMinKhz track the
     * lowest scaling_max_freq seen in the window. The MAX_VALUE start value is only reported when
     * capN > 0.
     */
    private class Cluster(val dir: String, val cpus: String, val hwMaxKhz: Long?) {
        var n = 0
        var curSumKhz = 0L
        var curMaxKhz = 0L
        var capMinKhz = Long.MAX_VALUE
        var capN = 0
    }

    /**
     * Sorted by numeric suffix so policy10 follows policy2; a non-numeric suffix sorts as 0. Any
     * failure leaves no clusters, and the cluster telemetry is then omitted.
     */
    private val clusters: List<Cluster> = runCatching {
        File("/sys/devices/system/cpu/cpufreq")
            .listFiles { f -> f.name.startsWith("policy") }
            .orEmpty()
            .sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
            .map {
                Cluster(
                    dir = it.path,
                    cpus = runCatching { File(it, "related_cpus").readText().trim() }.getOrDefault("?"),
                    hwMaxKhz = SystemMetricsSources.readLongFromLine("${it.path}/cpuinfo_max_freq"),
                )
            }
    }.getOrDefault(emptyList())

    private var gpuMhzSum = 0L
    private var gpuMhzN = 0

    /**
     * Returning from inside synchronized skips the repost, so once stopped the loop ends by
     * itself.
     */
    private val sampler = object : Runnable {
        override fun run() {
            synchronized(lock) {
                if (stopped) return
                sampleLocked()
                if (SystemClock.elapsedRealtime() - startMs >= WINDOW_MS) emitLocked(partial = false)
            }
            handler.postDelayed(this, CLOCK_PERIOD_MS)
        }
    }

    /**
     * Registered with handler, so this runs on the same thread as the sampler.
     */
    private val listener = Window.OnFrameMetricsAvailableListener { _, metrics, dropped ->
        synchronized(lock) {
            if (stopped) return@synchronized
            record(metrics, dropped)
            if (SystemClock.elapsedRealtime() - startMs >= WINDOW_MS) emitLocked(partial = false)
        }
    }

    fun start() {
        // Reset before registering so the first frames land in a window whose startMs is current.
        synchronized(lock) { resetLocked() }
        // A failure to add the listener is logged, not fatal; the clock sampler runs either way.
        observing = runCatching { window.addOnFrameMetricsAvailableListener(listener, handler) }
            .onFailure { Timber.tag(TAG).w(it, "frame metrics listener not added") }
            .isSuccess
        handler.post(sampler)
    }

    fun drain() {
        // Done outside the lock; any failure is ignored, for example when the add in start failed.
        runCatching { window.removeOnFrameMetricsAvailableListener(listener) }
        synchronized(lock) {
            // A second drain returns here without emitting again.
            if (stopped) return
            stopped = true
            // Flush the tail window, unless it is under a second long and has no frames.
            if (SystemClock.elapsedRealtime() - startMs >= 1_000L || totalMs.size > 0) {
                emitLocked(partial = true)
            }
        }
        thread.quitSafely()
    }

    private fun sampleLocked() {
        for (c in clusters) {
            SystemMetricsSources.readLongFromLine("${c.dir}/scaling_cur_freq")?.let { khz ->
                c.n++
                c.curSumKhz += khz
                if (khz > c.curMaxKhz) c.curMaxKhz = khz
            }
            SystemMetricsSources.readLongFromLine("${c.dir}/scaling_max_freq")?.let { khz ->
                c.capN++
                if (khz < c.capMinKhz) c.capMinKhz = khz
            }
        }
        // A failing or null GPU read simply contributes no sample.
        runCatching { GpuClock.currentMhz() }.getOrNull()?.let {
            gpuMhzSum += it
            gpuMhzN++
        }
    }

    private fun record(metrics: FrameMetrics, dropped: Int) {
        // FrameMetrics values are nanoseconds; 16_600_000 becomes 16.6 ms.
        fun ns(id: Int): Float = metrics.getMetric(id) / 1_000_000f
        val total = ns(FrameMetrics.TOTAL_DURATION)
        totalMs.add(total)
        syncMs.add(ns(FrameMetrics.SYNC_DURATION))
        issueMs.add(ns(FrameMetrics.COMMAND_ISSUE_DURATION))
        swapMs.add(ns(FrameMetrics.SWAP_BUFFERS_DURATION))
        droppedReported += dropped
        // GPU_DURATION and DEADLINE need API 31, so below it gpuMs stays empty and the GPU fields
        // are left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            gpuMs.add(ns(FrameMetrics.GPU_DURATION))
            if (total > ns(FrameMetrics.DEADLINE)) missedDeadline++
        }
    }

    private fun emitLocked(partial: Boolean) {
        // Clamped to 1 so the per-second divisions below never divide by zero.
        val wallMs = (SystemClock.elapsedRealtime() - startMs).coerceAtLeast(1L)
        val cpuMs = Process.getElapsedCpuTime() - startCpuMs
        val w = JSONObject()
        w.put("window", index + 1)
        w.put("partial", partial)
        w.put("lenSec", wallMs.toFloat().div(1000f).round1())

        if (!observing) {
            w.put("frameMetrics", "unavailable")
        } else {
            w.put("frames", totalMs.size)
            // Counts reported plus dropped frames: 580 + 20 over 10_000 ms gives 60.0.
            w.put("windowFps", ((totalMs.size + droppedReported) * 1000f / wallMs.toFloat()).round1())
        }
        // pct returns null for an empty list, and org.json's put with a null value removes the
        // key, so empty percentiles are omitted.
        w.put("frameMsP50", totalMs.pct(0.50f))
        w.put("frameMsP95", totalMs.pct(0.95f))
        w.put("frameMsP99", totalMs.pct(0.99f))
        if (gpuMs.size > 0) {
            w.put("gpuMsP50", gpuMs.pct(0.50f))
            w.put("gpuMsP95", gpuMs.pct(0.95f))
            w.put("missedDeadline", missedDeadline)
        }
        w.put("syncMsP95", syncMs.pct(0.95f))
        w.put("commandIssueMsP95", issueMs.pct(0.95f))
        w.put("swapMsP95", swapMs.pct(0.95f))
        w.put("droppedReported", droppedReported)

        // CPU time consumed by this process per wall second, and as a share of the whole device.
        val cpuCores = cpuMs.toFloat() / wallMs
        w.put("appCpuCores", cpuCores.round1())
        w.put("appCpuPctOfDevice", (cpuMs.toFloat() * 100f / wallMs / cores).round1())
        w.put("thermalStatus", thermal())

        if (clusters.any { it.n > 0 || it.capN > 0 }) {
            w.put("cpuClusters", JSONArray().also { arr ->
                for (c in clusters) {
                    if (c.n <= 0 && c.capN <= 0) continue
                    arr.put(JSONObject().apply {
                        put("cpus", c.cpus)
                        // Integer division truncates: 1_804_800 kHz becomes 1804 MHz.
                        put("hwMaxMhz", c.hwMaxKhz?.div(1000))
                        if (c.n > 0) {
                            put("curAvgMhz", c.curSumKhz / c.n / 1000)
                            put("curMaxMhz", c.curMaxKhz / 1000)
                        }
                        if (c.capN > 0) put("capMinMhz", c.capMinKhz / 1000)
                    })
                }
            })
        }
        if (gpuMhzN > 0) w.put("gpuClockAvgMhz", gpuMhzSum / gpuMhzN)

        // Counter and reset come before the callback, so a throwing onWindow is only logged and
        // the next window still starts clean. The callback runs while the lock is held, on the
        // handler thread or on drain's caller.
        index++
        resetLocked()
        runCatching { onWindow(w) }
            .onFailure { Timber.tag(TAG).w(it, "host frame window not recorded") }
    }

    private fun resetLocked() {
        startMs = SystemClock.elapsedRealtime()
        startCpuMs = Process.getElapsedCpuTime()
        totalMs = FloatList()
        gpuMs = FloatList()
        syncMs = FloatList()
        issueMs = FloatList()
        swapMs = FloatList()
        missedDeadline = 0
        droppedReported = 0
        for (c in clusters) {
            c.n = 0
            c.curSumKhz = 0
            c.curMaxKhz = 0
            c.capMinKhz = Long.MAX_VALUE
            c.capN = 0
        }
        gpuMhzSum = 0
        gpuMhzN = 0
    }

    /**
     * Null when the service is absent or the call throws.
     */
    private fun thermal(): Int? = runCatching {
        (context.getSystemService(Context.POWER_SERVICE) as? android.os.PowerManager)?.currentThermalStatus
    }.getOrNull()

    private fun Float.round1(): Double = String.format(java.util.Locale.US, "%.1f", this).toDouble()
}

/**
 * Growable float buffer that starts at 128 slots and doubles when full.
 */
private class FloatList {
    private var a = FloatArray(128)
    var size = 0
        private set

    fun add(v: Float) {
        if (size == a.size) a = a.copyOf(size * 2)
        a[size++] = v
    }

    fun pct(p: Float): Double? {
        if (size == 0) return null
        // Sorts a copy, so recording order is kept. The index is floor(size * p), clamped: with 10
        // values, p 0.95 picks index 9 (the maximum) and p 0.5 picks index 5, the upper median.
        val s = a.copyOf(size).also { it.sort() }
        return s[minOf(size - 1, (size * p).toInt())].let { String.format(java.util.Locale.US, "%.1f", it).toDouble() }
    }
}
