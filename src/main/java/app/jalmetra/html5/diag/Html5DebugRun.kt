package app.jalmetra.html5.diag

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.Window
import android.webkit.ConsoleMessage
import androidx.webkit.WebViewCompat
import app.jalmetra.html5.host.AngleOverrideAdvisor
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.utils.DebugReportUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * A debug run for an HTML5 container. It records the JS-engine facts (engine, subEngine, WebView info,
 * power/thermal, the live frame-metric probe) in a per-game sidecar next to the raw log.
 * The raw log is written line-by-line as events arrive, and flushed at most once a second
 * or on every frame sample.
 * [attachWindow] adds the native host frame clock.
 */
object Html5DebugRun {
    @Volatile
    var isActive: Boolean = false
        private set

    // A single background worker serves all debug-run I/O. Its ordering also guarantees that
    // finish() stops producers, then runs queued writes, then closes the file.
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "Html5DebugRun").apply { isDaemon = true } }

    /**
     * These fields are read and written only on the executor thread.
     */
    private var writer: BufferedWriter? = null
    private var sidecar: JSONObject? = null
    private var sidecarFile: File? = null
    private var startedAtElapsedMs: Long = 0
    private var lastFlushMs: Long = 0
    @Volatile private var hostFrames: Html5HostFrameMetrics? = null

    /**
     * Attaches the native host frame clock to a concrete window. Does nothing if no run is active
     * or a clock is already attached.
     */
    fun attachWindow(context: Context, window: Window) {
        if (!isActive || hostFrames != null) return
        val clock = Html5HostFrameMetrics(context.applicationContext, window, ::onHostFrames)
        clock.start()
        hostFrames = clock
    }

    /**
     * Frames arrive on the clock's thread, so they are moved onto the worker, which owns all file
     * state.
     */
    private fun onHostFrames(frame: JSONObject) {
        if (!isActive) return
        executor.execute {
            runCatching {
                writeLine("[GN-DIAG-HOST] $frame")
                appendWindow("hostFrames", "hostFrameWindowsTotal", frame)
                flush()
            }.onFailure { Timber.tag("Html5DebugRun").w(it, "host frame window not recorded") }
        }
    }

    /** Per-game sidecar next to the debug log. */
    private fun sidecarFile(context: Context, appId: String): File =
        File(DebugReportUtils.wineLogFile(context, appId).parentFile, "debug_run_$appId.html5.json")

    /** Starts the recorder. A non-null [entryPoint] is recorded as the engine instead of the container's profile. */
    fun start(context: Context, appId: String, container: WebViewContainer, entryPoint: String?) {
        val appCtx = context.applicationContext
        // launch-info gathering may fail; fall back to an empty object
        val json = runCatching { launchInfo(appCtx, container, entryPoint) }
            .onFailure { Timber.tag("Html5DebugRun").e(it, "launch info failed") }
            .getOrDefault(JSONObject())
        json.put("startedAtMs", System.currentTimeMillis())
        // Events queued from here on run after the start task below, so they land in the new log.
        // If opening fails, writeLine finds no writer and drops them.
        isActive = true

        executor.execute {
            runCatching {
                // This discards a previous run's writer if finish was never called.
                closeWriter()

                // Fresh log each launch.
                val file = DebugReportUtils.wineLogFile(appCtx, appId)
                file.parentFile?.mkdirs()
                // Lines reach disk only on flush(). Anything still buffered is lost if the process
                // dies.
                writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 8192)
                sidecarFile = sidecarFile(appCtx, appId)
                sidecar = json
                startedAtElapsedMs = SystemClock.elapsedRealtime()

                writeLine("html5 debug run $json")
                flush()
                saveSidecar()
            }.onFailure { Timber.tag("Html5DebugRun").e(it, "start failed for %s", appId) }
        }
    }

    /** WebView console callback hook. `[GN-DIAG-GAME]` lines also become frame samples. */
    fun onConsoleMessage(msg: ConsoleMessage) {
        if (!isActive) return
        // A console message with null text is dropped.
        val text = msg.message() ?: return
        val line = "${levelOf(msg.messageLevel())} ${msg.sourceId()}:${msg.lineNumber()} $text"
        executor.execute {
            runCatching {
                writeLine(line)
                if (text.startsWith("[GN-DIAG-GAME] ")) {
                    addFrameSample(JSONObject(text.removePrefix("[GN-DIAG-GAME] ")))
                    flush()
                } else if (SystemClock.elapsedRealtime() - lastFlushMs >= 1_000L) {
                    flush()
                }
            }.onFailure { Timber.tag("Html5DebugRun").w(it, "console line not recorded") }
        }
    }

    /**
     * Direct drain of the runtime's last frame sample. It is logged and recorded the same way as a
     * `[GN-DIAG-GAME]` console line.
     */
    fun onFinalSample(frameJson: String?) {
        // The literal string "null" is skipped because it would not parse as a JSON object.
        if (!isActive || frameJson.isNullOrBlank() || frameJson == "null") return
        executor.execute {
            runCatching {
                val sample = JSONObject(frameJson)
                writeLine("[GN-DIAG-GAME] $sample")
                addFrameSample(sample)
                flush()
            }.onFailure { Timber.tag("Html5DebugRun").w(it, "final frame sample not recorded") }
        }
    }

    /** Raw WebView probe JSON; stored in the sidecar and written to the log. */
    fun onProbe(json: String) {
        if (!isActive) return
        executor.execute {
            runCatching {
                val frame = JSONObject(json)
                sidecar?.put("probe", frame)
                saveSidecar()
                writeLine("webview probe $frame")
                flush()
            }.onFailure { Timber.tag("Html5DebugRun").w(it, "probe not recorded") }
        }
    }

    fun finish() {
        if (!isActive) return
        // Drain runs while isActive is still true, because onHostFrames ignores frames once it is
        // false. A window delivered during drain is still queued.
        hostFrames?.drain()
        // Clearing the clock lets the next run attach a new one.
        hostFrames = null
        isActive = false
        runCatching {
            // The single worker runs this only after every write queued earlier. Past the 3-second
            // wait the task still runs later; the timeout is only logged.
            executor.submit {
                sidecar?.put("endedAtMs", System.currentTimeMillis())
                saveSidecar()
                closeWriter()
                sidecar = null
                sidecarFile = null
            }.get(3, TimeUnit.SECONDS)
        }.onFailure { Timber.tag("Html5DebugRun").w(it, "finish did not complete") }
    }

    /** Fills the html5 header fields from the last recorded run, if any. */
    fun applyToHeader(context: Context, appId: String, header: JSONObject) {
        val file = sidecarFile(context, appId)
        if (!file.exists()) return
        // An unreadable sidecar still yields runtime and null FPS fields, with an empty html5
        // object.
        val data = runCatching { JSONObject(file.readText()) }
            .onFailure { Timber.tag("Html5DebugRun").w(it, "unreadable sidecar for %s", appId) }
            .getOrDefault(JSONObject())
        // A missing key or an empty fallback object reads as 0, which leaves sessionLengthSec
        // null.
        val startedAt = data.optLong("startedAtMs")
        val endedAt = data.optLong("endedAtMs")
        header.put("runtime", "html5")
        // No FPS or frame count is derived for html5 runs.
        header.put("avgFps", JSONObject.NULL)
        header.put("totalFrames", JSONObject.NULL)
        header.put(
            "sessionLengthSec",
            if (startedAt > 0 && endedAt > startedAt) ((endedAt - startedAt) / 1000).toInt() else JSONObject.NULL,
        )
        header.put("html5", data)
    }

    /** Removes the sidecar. */
    fun clearSidecar(context: Context, appId: String) {
        sidecarFile(context, appId).delete()
    }

    private fun launchInfo(context: Context, container: WebViewContainer, entryPoint: String?): JSONObject {
        // A failure or null here is recorded as JSON null rather than aborting launch info.
        val webViewPackage = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val refreshHz = runCatching {
            val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
            display?.refreshRate
        }.getOrNull()
        return JSONObject().apply {
            put("engine", entryPoint ?: container.engineProfile)
            put("subEngine", container.subEngine ?: JSONObject.NULL)
            put("webRoot", container.webRoot)
            put("entryPoint", container.entryPoint)
            put("inputMap", container.inputMap)
            put("renderScale", container.renderScale)
            put("touchscreenMode", container.isTouchscreenMode)
            put("webviewPackage", webViewPackage?.packageName ?: JSONObject.NULL)
            put("webviewVersion", webViewPackage?.versionName ?: JSONObject.NULL)
            put("angleOverrideActive", AngleOverrideAdvisor.isOverrideActive(context))
            put("refreshRateHz", refreshHz?.toDouble() ?: JSONObject.NULL)
            put("powerSaveMode", power?.isPowerSaveMode ?: JSONObject.NULL)
            // The thermal status API needs API 29. On older devices the key is left out rather
            // than set to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put("thermalStatus", power?.let { thermalName(it.currentThermalStatus) } ?: JSONObject.NULL)
            }
        }
    }

    private fun thermalName(status: Int): String = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> "none"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> status.toString()
    }

    private fun levelOf(level: ConsoleMessage.MessageLevel?): String = when (level) {
        ConsoleMessage.MessageLevel.ERROR -> "E"
        ConsoleMessage.MessageLevel.WARNING -> "W"
        ConsoleMessage.MessageLevel.DEBUG -> "D"
        else -> "I"
    }

    // The sidecar keeps a bounded window of samples; the raw text log still retains every line.
    private fun addFrameSample(frame: JSONObject) {
        appendWindow("frames", "frameWindowsTotal", frame)
    }

    private fun appendWindow(key: String, totalKey: String, obj: JSONObject) {
        val sc = sidecar ?: return
        val frames = sc.optJSONArray(key) ?: JSONArray().also { sc.put(key, it) }
        // Preserve the first window and the newest fifteen samples (sixteen total).
        if (frames.length() >= 16) frames.remove(1)
        frames.put(obj)
        // This counts every window ever appended, including ones dropped from the array. A missing
        // key reads as 0.
        sc.put(totalKey, sc.optInt(totalKey) + 1)
        saveSidecar()
    }

    private fun writeLine(line: String) {
        val w = writer ?: return
        // Times are seconds since start. Locale.US keeps the dot decimal, so 1234 ms prints as "
        // 1.234 ".
        val sec = (SystemClock.elapsedRealtime() - startedAtElapsedMs) / 1000.0
        w.write(String.format(Locale.US, "%8.3f ", sec))
        w.write(line)
        w.newLine()
    }

    private fun flush() {
        writer?.flush()
        lastFlushMs = SystemClock.elapsedRealtime()
    }

    private fun saveSidecar() {
        val file = sidecarFile ?: return
        val sc = sidecar ?: return
        // The whole sidecar is rewritten on every change.
        file.writeText(sc.toString())
    }

    private fun closeWriter() {
        runCatching { writer?.close() }
        writer = null
    }
}
