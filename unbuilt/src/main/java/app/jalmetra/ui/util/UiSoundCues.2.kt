package app.jalmetra.ui.util

import android.view.InputDevice
import android.view.KeyEvent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.EventDispatcher
import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.UiSound
import app.jalmetra.ui.enums.DialogType

private val ERROR_DIALOG_TYPES = setOf(
    DialogType.CRASH,
    DialogType.SYNC_FAIL,
    DialogType.NOT_ENOUGH_SPACE,
    DialogType.EXECUTABLE_NOT_FOUND,
)

/**
 * Tracks one-shot UI sound state for app screens.
 *
 * UI sounds are suppressed while a game is running.
 */
object UiSoundCues {
    /** Whether the composable UI sound hooks are active. */
    internal var hooksEnabled = false

    private var foreground = true

    /** True while a game is running. */
    var gameRunning = false

    internal fun foreground() {
        foreground = true
    }

    fun play(soundId: UiSound?) {
        if (hooksEnabled && foreground && !gameRunning) SoundPackManager.play(soundId)
    }

    fun playSoft(soundId: UiSound?) {
        if (hooksEnabled && foreground && !gameRunning) SoundPackManager.playSoft(soundId)
    }

    internal fun input() {
        if (hooksEnabled && foreground && !gameRunning) SoundPackManager.playInput()
    }

    fun navigate() {
        if (hooksEnabled && foreground && !gameRunning) SoundPackManager.playNavigate()
    }

    fun quiet() {
        SoundPackManager.quiet()
    }
}

/** Mirrors whether a game is running into UiSoundCues and SoundPackManager, quieting interface sounds when a game stops.
 *  Also tracks the UI foreground state and plays controller input cues observed on the app event bus
 *  ([EventDispatcher]). */
@Composable
fun UiSoundLifecycle(gameRunning: Boolean) {
    // Game-running state is handed to [SoundPackManager.setGameRunning]; foreground state follows
    // the ON_START/ON_STOP lifecycle events via [SoundPackManager.setUiForeground].
    val updateRuntimeState = remember(gameRunning) {
        {
            // Acts only on a transition, so recompositions with the same flag neither re-quiet nor
            // re-notify SoundPackManager.
            if (UiSoundCues.gameRunning != gameRunning) {
                UiSoundCues.gameRunning = gameRunning
                if (!gameRunning) {
                    UiSoundCues.quiet()
                }
                SoundPackManager.setGameRunning(gameRunning)
            }
        }
    }
    SideEffect(updateRuntimeState)

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    UiSoundCues.foreground()
                    SoundPackManager.setUiForeground(true)
                }
                Lifecycle.Event.ON_STOP -> SoundPackManager.setUiForeground(false)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition counts as background, so SoundPackManager is not left marked
            // foreground after this host is gone.
            SoundPackManager.setUiForeground(false)
        }
    }

    // Controller input is taken from the process event bus ([EventDispatcher]) rather than a
    // Compose key handler; back/select are therefore played here directly (playSoft).
    val settings = SoundPackManager.settings.collectAsState().value
    if (settings.enabled) {
        // Because this effect sits inside the enabled check, turning sounds off removes it from
        // composition, and onDispose unregisters both listeners.
        DisposableEffect(Unit) {
            val onKey: (AndroidEvent.KeyEvent) -> Boolean = { event ->
                val keyEvent = event.event
                if (keyEvent.action == KeyEvent.ACTION_DOWN) UiSoundCues.input()
                // Back/select fire on release; a canceled release is skipped.
                if (keyEvent.action == KeyEvent.ACTION_UP && !keyEvent.isCanceled) {
                    when (keyEvent.keyCode) {
                        KeyEvent.KEYCODE_BACK,
                        KeyEvent.KEYCODE_BUTTON_B,
                        -> UiSoundCues.playSoft(UiSound.BACK)
                        KeyEvent.KEYCODE_BUTTON_A,
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        -> UiSoundCues.playSoft(UiSound.SELECT)
                    }
                }
                false
            }
            val onMotion: (AndroidEvent.MotionEvent) -> Boolean = { event ->
                val motionEvent = event.event
                if (motionEvent?.isFromSource(InputDevice.SOURCE_JOYSTICK) == true) {
                    UiSoundCues.input()
                }
                false
            }
            PluviaApp.events.on<AndroidEvent.KeyEvent, Boolean>(onKey)
            PluviaApp.events.on<AndroidEvent.MotionEvent, Boolean>(onMotion)
            onDispose {
                PluviaApp.events.off<AndroidEvent.KeyEvent, Boolean>(onKey)
                PluviaApp.events.off<AndroidEvent.MotionEvent, Boolean>(onMotion)
            }
        }
    }
}

/** Error sound for error-severity dialogs once they become visible. */
@Composable
fun ErrorSoundOnDialog(visible: Boolean, type: DialogType) {
    // The key is the combined flag, so only a change to a visible error type plays; hiding maps to
    // null and stays silent.
    SoundOnChange(visible && type in ERROR_DIALOG_TYPES) { _, isErrorVisible ->
        if (isErrorVisible) UiSound.ERROR else null
    }
}

