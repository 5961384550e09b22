package app.jalmetra.html5.host

import android.content.Context
import android.content.pm.PackageInfo
import android.os.SystemClock
import androidx.webkit.WebViewCompat
import app.jalmetra.PrefManager
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.GameSessionId
import com.posthog.PostHog

/**
 * Session-boundary analytics for the HTML5 (WebView) launch path: the
 * `game_runtime_switched` runtime-mode change and the `game_exited` session
 * summary.
 *
 * Reports the runtime as a neutral `"webview"`.
 */
object Html5SessionTelemetry {

    @Volatile
    private var sessionStartMs = 0L

    @Volatile
    private var rendererGone = false

    /** Session start: bind the session id and reset exit-scoped state. */
    fun sessionStarted() {
        GameSessionId.bind()
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
        // changes don't skew the session length.
        sessionStartMs = SystemClock.elapsedRealtime()
        rendererGone = false
    }

    /** Records that the WebView renderer went away during this session. */
    fun markRendererGone() {
        rendererGone = true
    }

    /**
     * Session end: emit the `game_exited` summary and end the session id.
     * Does nothing if no session was started. The engine pack, WebView identity
     * and renderer state are only included when usage analytics are enabled.
     */
    fun captureExit(context: Context, appId: String, engine: String?) {
        val startMs = sessionStartMs
        if (startMs == 0L) return
        // Clearing before capture makes a repeat captureExit for the same session return early at
        // the check above.
        sessionStartMs = 0L
        val webViewPackage: PackageInfo? =
            runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
        PostHog.capture(
            event = "game_exited",
            properties = exitProperties(
                ContainerUtils.resolveGameName(appId),
                ContainerUtils.extractGameSourceFromContainerId(appId).name,
                (SystemClock.elapsedRealtime() - startMs) / 1000,
                GameSessionId.active(),
                PrefManager.usageAnalyticsEnabled,
                engine,
                webViewPackage?.packageName,
                webViewPackage?.versionName,
                rendererGone,
            ),
        )
        // This is ended only after the capture, so GameSessionId.active() above still returns the
        // bound id.
        GameSessionId.end()
    }

    /**
     * Pure mapping with no Android or PostHog calls, so it can be checked on its own.
     */
    internal fun exitProperties(
        gameName: String,
        gameStore: String,
        sessionLengthSec: Long,
        sessionUuid: String?,
        usageAnalyticsEnabled: Boolean,
        enginePack: String?,
        webViewPackage: String?,
        webViewVersion: String?,
        rendererGone: Boolean,
    ): Map<String, Any> = buildMap {
        put("game_name", gameName)
        put("game_store", gameStore)
        put("runtime", "webview")
        put("session_length", sessionLengthSec)
        sessionUuid?.let { put("session_uuid", it) }
        if (usageAnalyticsEnabled) {
            // An empty engine string is treated the same as null and omitted.
            if (!enginePack.isNullOrEmpty()) put("engine_pack", enginePack)
            webViewPackage?.let { put("webview_package", it) }
            webViewVersion?.let { put("webview_version", it) }
            // When analytics are enabled, renderer_gone is always sent, including as false.
            put("renderer_gone", rendererGone)
        }
    }

    /**
     * A runtime↔runtime switch. [from]/[to] are the runtime modes and
     * [trigger] the encoded cause. Only sent when usage analytics are enabled.
     */
    fun captureRuntimeSwitched(appId: String, from: String, to: String, trigger: String) {
        // Nothing is sent when usage analytics are off.
        if (!PrefManager.usageAnalyticsEnabled) return
        PostHog.capture(
            event = "game_runtime_switched",
            properties = mapOf(
                "game_name" to ContainerUtils.resolveGameName(appId),
                "game_store" to ContainerUtils.extractGameSourceFromContainerId(appId).name,
                "from" to from,
                "to" to to,
                "trigger" to trigger,
            ),
        )
    }

}
