package app.jalmetra.html5.host

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.utils.DebugReportUtils

/**
 * Starts the logcat capture and the HTML5 debug run for this launch, reading the
 * resolved engine + container.
 */
internal fun startDebugRun(
    context: Context,
    appId: String,
    profile: EngineProfile?,
    containerState: MutableState<WebViewContainer>,
) {
    DebugReportUtils.startLogcatCapture(context, appId)
    // Logcat capture has already started here, and the engine is null when no profile resolved.
    Html5DebugRun.start(context, appId, containerState.value, profile?.engine)
}
