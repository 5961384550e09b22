package app.jalmetra.html5.host

import android.annotation.SuppressLint
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.webkit.Profile

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.events.AndroidEvent
import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.html5.diag.Html5ProbeWebView
import app.jalmetra.html5.savesync.OpfsFlushController
import app.jalmetra.html5.shim.ElectronMainBridge
import app.jalmetra.html5.shim.SteamworksJsBridge
import app.jalmetra.service.SteamService
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerUtils

import com.caltania.inputcontrols.InputControlsManager
import com.caltania.widget.InputControlsView

import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * The screen of a game that runs in the WebView runtime: it starts the runtime, opens the game's
 * files and runs its entry page in a WebView of its own profile, with the shims, the Steam and
 * Electron bridges, the on-screen controls of its engine and, for a [debugRun], the run's record.
 * Back (or the page's renderer going away) leaves the game through [onExit].
 */
@Composable
fun WebViewScreen(entry: NavBackStackEntry, appId: String, debugRun: Boolean, onExit: () -> Unit) {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val viewModel: WebViewScreenViewModel = viewModel(
        viewModelStoreOwner = entry,
        factory = HiltViewModelFactory.createInternal(activity, entry, entry.arguments, activity.defaultViewModelProviderFactory),
    )
    var game by remember(appId) { mutableStateOf<Html5Game?>(null) }
    LaunchedEffect(appId) {
        // An unavailable runtime has told the person why already.
        val available = Html5Runtime.ensureInitialized(context)
        val opened = if (available) viewModel.open(appId) else null
        // Back on the main thread, which leaving the screen needs.
        withContext(Dispatchers.Main) {
            game = opened
            if (opened == null) {
                if (available) SnackbarManager.show(context.getString(R.string.html5_no_web_game, ContainerUtils.resolveGameName(appId)))
                onExit()
            }
        }
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        game?.let { Html5GameView(viewModel, it, activity, debugRun, onExit) }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun Html5GameView(
    viewModel: WebViewScreenViewModel,
    game: Html5Game,
    activity: ComponentActivity,
    debugRun: Boolean,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val appId = game.appId
    val profile = game.profile
    val page = game.electron?.protocolPage
    val inputMode = profile?.overlay?.mode ?: "pointer"
    val containerState = remember { mutableStateOf(game.container) }
    val inboundComplete by viewModel.saveSyncInboundComplete.collectAsState()
    val pageProfilesSupported = remember { Html5PageProfiles.isSupported() }
    val pageProfile = remember { AtomicReference<Profile?>(null) }
    val steamworks = remember {
        if (GameSource.STEAM.matches(appId)) SteamworksJsBridge(SteamService.html5SaveDirs(context, ContainerUtils.extractGameIdFromContainerId(appId)).firstOrNull()) else null
    }
    val scripts = remember {
        resolveShimUrls(profile, inputMode, diagnostic = debugRun, diagGame = debugRun) +
            game.electron?.mainProcessScriptUrls.orEmpty().take(1) + listOfNotNull(game.electron?.preloadUrl)
    }
    val opfsFlush = remember { OpfsFlushController() }
    var webView by remember { mutableStateOf<WebView?>(null) }
    val scope = rememberCoroutineScope()

    DisposableEffect(appId) {
        Html5SessionTelemetry.sessionStarted()
        if (debugRun) {
            startDebugRun(context, appId, profile, containerState)
            Html5DebugRun.attachWindow(context, activity.window)
        }
        onDispose {
            Html5SessionTelemetry.captureExit(context, appId, profile?.engine)
            stopAchievementWatcherForHtml5()
            if (debugRun) Html5DebugRun.finish()
        }
    }
    if (steamworks != null) {
        LaunchedEffect(steamworks) {
            seedAchievements(context, ContainerUtils.extractGameIdFromContainerId(appId), containerState, steamworks)
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                pageProfile.set(Html5PageProfiles.attach(ctx, this, appId))
                // A page served on its own host in the shared profile is recorded, so removing
                // the game clears that host's cookies and storage.
                if (page != null && pageProfile.get() == null) Html5DefaultProfilePages.record(ctx, appId, page)
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                        game.serve(request.url, ctx.assets, scripts)

                    override fun onPageFinished(view: WebView, url: String) {
                        PluviaApp.events.emit(AndroidEvent.WebViewGameContent)
                    }

                    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                        Timber.tag("WebViewScreen").w("the page's renderer went away")
                        Html5SessionTelemetry.markRendererGone()
                        onExit()
                        return true
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        Html5DebugRun.onConsoleMessage(message)
                        return false
                    }
                }
                steamworks?.let { addJavascriptInterface(it, "__gnSteamworks") }
                if (game.electron != null) {
                    val hosts = page?.let(Html5DefaultProfilePages::hostsOf).orEmpty()
                    val jar = ElectronMainBridge.ProfileJar(pageProfile.get()?.cookieManager ?: CookieManager.getInstance())
                    addJavascriptInterface(ElectronMainBridge({ it in hosts }, ElectronMainBridge.SignInGuardJar(jar)), "__gnElectronCookies")
                    addJavascriptInterface(PageExit { post(onExit) }, "__gnElectronHost")
                }
                addJavascriptInterface(OpfsFlushed(opfsFlush), "__gnOpfs")
                webView = this
            }
        },
        onRelease = { it.destroy() },
    )
    if (profile?.overlay != null) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> InputControlsView(ctx).also { PluviaApp.inputControlsView = it } },
            onRelease = { if (PluviaApp.inputControlsView === it) PluviaApp.inputControlsView = null },
        )
    }
    // The engine's on-screen controls go into the game's controls profile, kept with its container.
    LaunchedEffect(appId) {
        val controls = withContext(Dispatchers.IO) {
            val manager = InputControlsManager(context)
            manager.getProfiles().firstOrNull { it.id == containerState.value.controlsProfileId }
                ?: manager.createProfile(ContainerUtils.resolveGameName(appId))
        }
        updateWebViewContainer(profile, context, controls, containerState.value.inputMap, appId, containerState.value.smartOverlayEnabled, containerState)
    }
    webView?.let { view ->
        Html5GatedLoadEffect(inboundComplete, view, appId, game.entryPath, inputMode, game.entryUrl)
        DisposableEffect(view) {
            if (pageProfilesSupported || page != null) CookieFlushOnDispose(this, pageProfilesSupported, pageProfile, page) else NoopDisposableEffect()
        }
    }
    if (debugRun) Html5ProbeWebView(onReport = Html5DebugRun::onProbe)

    BackHandler {
        scope.launch {
            // A game that keeps its saves in OPFS gets a moment to write them out before it goes.
            if (profile?.workerShim == true) {
                webView?.evaluateJavascript("window.__gnOpfsFlush ? window.__gnOpfsFlush() : __gnOpfs.flushed()", null)
                withContext(Dispatchers.IO) { opfsFlush.awaitFlush(1_500) }
            }
            withContext(Dispatchers.Main) { onExit() }
        }
    }
}

/** The page's way to leave the game (an Electron app's quit). */
private class PageExit(private val exit: () -> Unit) {
    @JavascriptInterface
    fun quit() = exit()
}

/** The page's signal that its OPFS saves are written. */
private class OpfsFlushed(private val controller: OpfsFlushController) {
    @JavascriptInterface
    fun flushed() = controller.signalFlushDone()
}
