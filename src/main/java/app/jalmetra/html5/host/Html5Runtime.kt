package app.jalmetra.html5.host

import android.content.Context
import androidx.webkit.WebViewCompat
import app.jalmetra.R
import app.jalmetra.html5.savesync.Html5CrashpadCleanup
import app.jalmetra.html5.savesync.Html5LeveldbHealth
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils
import dagger.hilt.android.EntryPointAccessors
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * One-time HTML5 (WebView) runtime init, run at most once per process.
 *
 * Side-effects:
 *  - Gates on the installed Chromium version.
 *  - Initializes [WebViewOrigin]; returns false if that failed.
 *  - Runs one-shot maintenance: leveldb repair, crashpad cleanup,
 *    pending page profile cleanup, save-sync service start.
 */
object Html5Runtime {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling this scope or its other
     * children.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * `null` until the first init attempt; afterwards the init verdict
     * for the process.
     */
    @Volatile
    private var available: Boolean? = null

    /**
     * Guards the one-shot init so concurrent callers wait for the single
     * in-flight [init] to finish instead of each running it.
     */
    private val initLock = Mutex()

    /**
     * Resolves the verdict, running [init] once per process under [initLock],
     * and shows a snackbar with the failure message when init failed.
     * Returns whether the HTML5 runtime is available.
     */
    suspend fun ensureInitialized(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The application context is what init and the failure message receive, so the
        // process-wide verdict never holds on to a shorter-lived Context.
        val appContext = context.applicationContext
        val ok = initLock.withLock {
            // A verdict of false is cached too, so after a failed init no later call retries it in
            // this process. Callers arriving during init wait on the lock and then reuse the
            // stored result.
            available ?: init(appContext).also { available = it }
        }
        // This runs outside the lock on every call that gets false, not only the first one.
        if (!ok) SnackbarManager.show(failureMessage(appContext))
        ok
    }

    private fun init(context: Context): Boolean {
        // Chromium-version gate runs first so an unsupported WebView bails
        // before the origin is touched.
        if (!ChromiumVersionGate.isSupported(context)) {
            return false
        }
        WebViewOrigin.init(context)
        WebViewOrigin.initFailureMessage()?.let {
            Timber.tag("Html5Runtime").w("html5 port init failed: %s", it)
            return false
        }

        // Leveldb/crashpad maintenance only runs while no WebView is loaded in
        // this process; once one has run, it is deferred.
        if (webViewLoadedInProcess(context)) {
            Timber.tag("Html5Runtime")
                .i("a WebView already ran this session -- leveldb/crashpad maintenance deferred")
        } else {
            // Each maintenance step is wrapped on its own, so a failure is logged and neither
            // blocks the next step nor makes init return false.
            runCatching { Html5LeveldbHealth.repairIfWedged(context) }
                .onFailure { Timber.tag("Html5Runtime").e(it, "Html5LeveldbHealth scan failed") }
            runCatching { Html5CrashpadCleanup.wipe(context) }
                .onFailure { Timber.tag("Html5Runtime").e(it, "Html5CrashpadCleanup wipe failed") }
        }

        // Clear page profiles left pending from a prior session.
        runCatching { Html5PageProfiles.deletePending(context) }
            .onFailure { Timber.tag("Html5Runtime").w(it, "page profile cleanup failed") }

        // A save-sync start failure is only logged; init still reports the runtime as available.
        runCatching {
            EntryPointAccessors.fromApplication(context, ContainerUtils.Html5SaveSyncEntryPoint::class.java)
                .html5SaveSyncService()
                .start()
        }.onFailure { Timber.tag("Html5Runtime").e(it, "failed to start Html5SaveSyncService") }

        Timber.tag("Html5Runtime").i("html5 runtime initialized")
        return true
    }

    /**
     * Prefers the origin failure text. With no such text, the version gate is taken as the cause.
     * An unreadable major is shown as "unknown".
     */
    private fun failureMessage(context: Context): String =
        WebViewOrigin.initFailureMessage() ?: run {
            val major = ChromiumVersionGate.getMajor(context)?.toString() ?: "unknown"
            // 100: minimum supported Chromium major
            context.getString(R.string.webview_unsupported_chromium, major, 100)
        }

    /**
     * True if the current WebView package's code is mapped into this process,
     * found by substring-matching the package name against `/proc/self/maps`.
     * Fails open to `true` when the package is unknown or on any error.
     */
    internal fun webViewLoadedInProcess(context: Context): Boolean {
        // An unknown or unreadable WebView package counts as loaded, so the maintenance is skipped
        // instead of run.
        val webViewPkg = runCatching {
            WebViewCompat.getCurrentWebViewPackage(context)?.packageName
        }.getOrNull() ?: return true
        // This is a plain substring test: any mapped path containing the package name matches. A
        // read failure also yields true.
        return runCatching {
            // useLines closes the reader, and any() stops at the first matching line.
            BufferedReader(
                InputStreamReader(
                    FileInputStream(File("/proc/self/maps")),
                    Charsets.UTF_8,
                ),
                8 * 1024,
            ).useLines { lines -> lines.any { it.contains(webViewPkg) } }
        }.getOrDefault(true)
    }
}
