package app.jalmetra.utils

import android.content.Context
import android.os.Build
import app.jalmetra.html5.diag.Html5DebugRun
import java.io.File
import java.io.IOException
import org.json.JSONObject
import timber.log.Timber

/**
 * The debug report of a game: a folder with the report's header (`header.json`: the game, the
 * device, the app), the person's issue text, and the last debug run's Wine log, performance
 * samples and logcat, copied from where the run wrote them.
 */
object DebugReportUtils {
    private const val HEADER = "header.json"

    /** Where a debug run of [appId] writes its Wine log; its perf and logcat files lie beside it. */
    fun wineLogFile(context: Context, appId: String): File =
        File(context.filesDir, "debug_runs/debug_run_${appId.replace(Regex("[^A-Za-z0-9_.-]"), "_")}.log")

    private var logcat: Process? = null

    /** Starts writing the app's logcat beside [appId]'s debug-run log, ending a capture still running. */
    fun startLogcatCapture(context: Context, appId: String) {
        logcat?.destroy()
        val file = File(wineLogFile(context, appId).path.removeSuffix(".log") + ".logcat.txt")
        file.parentFile?.mkdirs()
        logcat = runCatching { ProcessBuilder("logcat", "-v", "time", "-f", file.path).start() }
            .onFailure { Timber.w(it, "DebugReportUtils: no logcat capture for %s", appId) }
            .getOrNull()
    }

    fun logFile(dir: File): File = File(dir, "wine.log")

    fun perfFile(dir: File): File = File(dir, "perf.csv")

    fun logcatFile(dir: File): File = File(dir, "logcat.txt")

    /**
     * A new report folder for [appId] with its header and the files of the last debug run (an
     * empty log when no run left one); null when the folder can't be written.
     */
    fun createReport(context: Context, appId: String, gameName: String): File? = try {
        val dir = File(context.cacheDir, "debug_reports/${System.currentTimeMillis()}")
        dir.mkdirs()
        val runLog = wineLogFile(context, appId)
        val copies = mapOf(
            runLog to logFile(dir),
            File(runLog.path.removeSuffix(".log") + ".perf.csv") to perfFile(dir),
            File(runLog.path.removeSuffix(".log") + ".logcat.txt") to logcatFile(dir),
        )
        for ((from, to) in copies) if (from.isFile) from.copyTo(to, overwrite = true)
        if (!logFile(dir).isFile) logFile(dir).writeText("")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        File(dir, HEADER).writeText(
            JSONObject()
                .put("app_id", appId)
                .put("game", gameName)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("android", Build.VERSION.SDK_INT)
                .put("app_version", version ?: "")
                .put("created_at", System.currentTimeMillis())
                // A run of the webview runtime adds its own fields (engine, WebView, frame samples).
                .also { Html5DebugRun.applyToHeader(context, appId, it) }
                .toString(),
        )
        dir
    } catch (e: Exception) {
        Timber.w(e, "DebugReportUtils: report of %s not written", appId)
        null
    }

    /** Stores the person's [text] in the header of the report in [dir]; false when it can't. */
    fun writeIssueText(dir: File, text: String): Boolean = try {
        val header = readHeader(dir) ?: JSONObject()
        File(dir, HEADER).writeText(header.put("issue", text).toString())
        true
    } catch (e: IOException) {
        Timber.w(e, "DebugReportUtils: issue text not written")
        false
    }

    /** The report's header; null when it is missing or unreadable. */
    fun readHeader(dir: File): JSONObject? =
        runCatching { JSONObject(File(dir, HEADER).readText()) }.getOrNull()

    fun deleteReport(dir: File) {
        dir.deleteRecursively()
    }
}
