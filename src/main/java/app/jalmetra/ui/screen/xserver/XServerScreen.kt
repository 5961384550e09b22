package app.jalmetra.ui.screen.xserver

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import app.jalmetra.ui.component.ClickHighlightOverlay
import app.jalmetra.ui.component.HighlightPoint
import app.jalmetra.ui.component.dialog.CrashLogDialog
import app.jalmetra.ui.screen.xr.ImmersiveSessionHooks

import com.caltania.widget.XServerView
import com.caltania.xserver.Window

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The screen of a running game: the X server's view of the game's Wine session, with the taps
 * on it highlighted. It launches [appId] ([GameSession]) when it opens and ends it when it
 * closes. [setBackAction] gets the action that back runs while the screen shows (leaving the game
 * through [onExitProcess], which the host runs after its own exit work); [onExit] runs when the
 * game ended by itself, after its crash log was shown if it crashed. [onWindowMapped] and
 * [onWindowUnmapped] hear of the game's windows, [onGameLaunchError] of a launch that failed.
 * [bootToContainer] starts the container's desktop instead of the game; [offlineMode] is the
 * store's offline launch; [immersiveSessionHooks] connect the immersive (XR) host.
 */
@Composable
fun XServerScreen(
    appId: String,
    bootToContainer: Boolean,
    offlineMode: Boolean,
    setBackAction: ((() -> Unit)?) -> Unit,
    onExit: () -> Unit,
    onExitProcess: ((() -> Unit)?) -> Unit,
    onWindowMapped: (Context, Window) -> Unit,
    onWindowUnmapped: (Window) -> Unit,
    onGameLaunchError: (String) -> Unit,
    immersiveSessionHooks: ImmersiveSessionHooks? = null,
) {
    val context = LocalContext.current
    val session = remember(appId) { GameSession(context.applicationContext, appId, bootToContainer) }
    val windowMapped by rememberUpdatedState(onWindowMapped)
    val windowUnmapped by rememberUpdatedState(onWindowUnmapped)
    var crash by remember { mutableStateOf<GameSession.Crash?>(null) }
    val highlights = remember { mutableStateListOf<HighlightPoint>() }

    DisposableEffect(session) {
        session.onWindow = { window, mapped ->
            if (mapped) windowMapped(context, window) else windowUnmapped(window)
        }
        // Back leaves the game: the host does its part first, then the session stops.
        setBackAction { onExitProcess { session.stop(byUser = true) } }
        onDispose {
            setBackAction(null)
            session.stop(byUser = true)
        }
    }

    LaunchedEffect(session) {
        val error = session.launch()
        // The host's navigation runs on the main thread, wherever the launch's work resumed.
        if (error != null) {
            withContext(Dispatchers.Main) { onGameLaunchError(error) }
            return@LaunchedEffect
        }
        val exit = session.exit.await()
        if (exit.byUser) return@LaunchedEffect
        // The log is reduced off the main thread while the screen stays on the empty display.
        crash = awaitFingerprint(exit.crash)
        if (crash == null) withContext(Dispatchers.Main) { onExit() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                detectTapGestures { offset -> highlights.add(HighlightPoint(offset.x, offset.y)) }
            },
    ) {
        AndroidView(
            factory = { XServerView(it, session.xServer).also(session::attach) },
            modifier = Modifier.fillMaxSize(),
        )
        ClickHighlightOverlay(points = highlights)
    }

    crash?.let { shown ->
        CrashLogDialog(
            fileName = shown.fileName,
            fileText = shown.text,
            onSave = { session.saveCrashLog(shown) },
            onDismissRequest = {
                crash = null
                onExit()
            },
        )
    }
}
