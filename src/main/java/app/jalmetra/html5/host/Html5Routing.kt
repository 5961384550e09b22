package app.jalmetra.html5.host

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.utils.ContainerUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Helpers for deciding whether an appId is an html5 game. */
object Html5Routing {
    /**
     * True when the appId's effective runtime is "webview" and a slug can be derived from the appId.
     */
    fun isHtml5App(context: Context, appId: String): Boolean =
        ContainerUtils.resolveRuntime(context, appId) == "webview" &&
            WebViewScreenViewModel.slugFromAppId(appId) != null

    /**
     * Compose-friendly state: re-evaluates on the IO dispatcher whenever the appId changes.
     */
    @Composable
    fun rememberIsHtml5App(context: Context, appId: String): Boolean =
        produceState(initialValue = false, appId) {
            // Callers get false until the IO check completes.
            value = withContext(Dispatchers.IO) { isHtml5App(context, appId) }
        }.value

    /**
     * Re-reads the runtime whenever the install status of [eventAppId] changes.
     */
    @Composable
    fun rememberRuntime(context: Context, appId: String, eventAppId: Int): String {
        // Keyed on appId, so the counter starts again at zero for a new app.
        val refreshKey = remember(appId) { mutableIntStateOf(0) }
        DisposableEffect(appId) {
            val onInstallChanged: (AndroidEvent.LibraryInstallStatusChanged) -> Unit = { event ->
                if (event.appId == eventAppId) {
                    refreshKey.intValue += 1
                }
            }
            PluviaApp.events.on<AndroidEvent.LibraryInstallStatusChanged, Unit>(onInstallChanged)
            onDispose {
                // Passes the same lambda instance that was registered, so this exact listener is
                // removed when the effect leaves or appId changes.
                PluviaApp.events.off<AndroidEvent.LibraryInstallStatusChanged, Unit>(onInstallChanged)
            }
        }
        // Reading refreshKey here makes each matching install event restart the producer and
        // resolve the runtime again. Callers see "wine" until the first IO lookup finishes.
        return produceState(initialValue = "wine", appId, refreshKey.intValue) {
            value = withContext(Dispatchers.IO) { ContainerUtils.resolveRuntime(context, appId) }
        }.value
    }
}
