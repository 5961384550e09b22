package app.jalmetra.ui.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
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
import app.jalmetra.theme.sound.SoundSettings
import app.jalmetra.theme.sound.UiSound
import app.jalmetra.theme.sound.UiSounds
import app.jalmetra.ui.enums.DialogType

private val ERROR_DIALOG_TYPES = setOf(
    DialogType.CRASH,
    DialogType.SYNC_FAIL,
    DialogType.NOT_ENOUGH_SPACE,
    DialogType.EXECUTABLE_NOT_FOUND,
)

/**
 * Single routing point for UI sound cues.
 *
 * Every cue is suppressed while a game is running or the sound pack is disabled.
 */
object UiSoundCues {

    /**
     * Deferred soft cues always run on the main thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    @Volatile private var pendingSoft: Runnable? = null
    // Last time a non-soft cue played — soft cues are suppressed shortly after it.
    @Volatile private var lastEventCueAt = 0L

    /** True while playback is appropriate. False when the theme is disabled or a game runs. */
    private val active: Boolean
        get() = !gameRunning && SoundPackManager.settings.value.enabled

    @Volatile var gameRunning = false

    /**
     * Monotonic uptime stamps of the last cue, repeat, input and foregrounding. SystemClock
     * uptime cannot be set, unlike System.currentTimeMillis, so wall-clock changes cannot
     * freeze or reorder these gates.
     */
    @Volatile private var lastCueAt = 0L
    @Volatile private var lastRepeatAt = 0L
    @Volatile private var lastInputAt = 0L
    @Volatile private var foregroundAt = 0L

    private fun now(): Long = SystemClock.uptimeMillis()

    internal val hooksEnabled: Boolean
        get() = SoundPackManager.settings.value.enabled

    /**
     * Plays a soft [sound] unless a game is running or the theme is disabled.
     *
     * Two guards: it stays silent within 250ms of the last [play] cue, and it is deferred by
     * 60ms so that a [play] cue arriving meanwhile cancels it.
     */
    fun playSoft(sound: UiSound) {
        if (!active) return
        val tick = now()
        // For example, a play() at 1000ms suppresses soft cues requested up to 1249ms.
        if (tick - lastEventCueAt < 250L) return
        // Set at request time, even if the deferred cue is later skipped, so navigate's 400ms gate
        // counts it.
        lastCueAt = tick
        val runnable = object : Runnable {
            override fun run() {
                // Clear only if still the latest pending cue, so a newer one posted meanwhile
                // stays cancellable.
                if (pendingSoft === this) pendingSoft = null
                // Skip if a non-soft cue played while this waited.
                if (lastEventCueAt <= tick && active) UiSounds.play(sound)
            }
        }
        pendingSoft?.let { handler.removeCallbacks(it) }
        pendingSoft = runnable
        handler.postDelayed(runnable, 60L)
    }

    /** The launch cue. */
    fun launch() {
        play(UiSound.LAUNCH)
    }

    /** Plays the configured pack's notification sound unless a game is running. */
    fun notification() {
        play(UiSound.NOTIFY)
    }

    /**
     * Plays [sound] unless a game is running, cancelling any pending soft cue. Intended for
     * anything but soft ticks (those go through [playSoft]).
     */
    fun play(sound: UiSound) {
        if (!active) return
        lastCueAt = now()
        lastEventCueAt = lastCueAt
        pendingSoft?.let { handler.removeCallbacks(it) }
        pendingSoft = null
        UiSounds.play(sound)
    }

    fun toggle(enabled: Boolean) {
        play(if (enabled) UiSound.TOGGLE_ON else UiSound.TOGGLE_OFF)
    }

    fun slider(increased: Boolean) {
        if (!active) return
        repeatable(if (increased) UiSound.SLIDER else UiSound.SLIDER_DOWN)
    }

    /**
     * Navigation tick. Silent until input has been seen since coming to the foreground, and
     * within 400ms of the last cue.
     */
    fun navigate() {
        if (!active) return
        val tick = now()
        // No input since coming to the foreground: stay silent.
        if (lastInputAt < foregroundAt) return
        // For example, a cue at 1000ms keeps navigation silent until 1400ms.
        if (tick - lastCueAt < 400L) return
        repeatable(UiSound.NAVIGATE)
    }

    /** Marks a cue as just played so navigation ticks stay silent briefly. */
    fun quiet() {
        lastCueAt = now()
    }

    internal fun foreground() {
        val tick = now()
        // Recorded only on the first call. Later calls just mute navigation briefly through
        // lastCueAt.
        if (foregroundAt == 0L) foregroundAt = tick
        lastCueAt = tick
    }

    internal fun input() {
        lastInputAt = now()
    }

    private fun repeatable(sound: UiSound) {
        val tick = now()
        // Slider and navigate ticks share this 45ms throttle. Neither updates lastCueAt or cancels
        // a pending soft cue.
        if (tick - lastRepeatAt < 45L) return
        lastRepeatAt = tick
        UiSounds.play(sound)
    }
}

/** Plays a navigate tick when keyboard focus lands on the selected row. */
@Composable
fun NavigateSoundOnFocusGain(selected: Boolean) {
    if (!UiSoundCues.hooksEnabled) return
    val inputMode = LocalInputModeManager.current
    val lastSelected = remember { LastValue(selected) }
    val updateFocusSound = remember(selected, lastSelected, inputMode) {
        {
            if (lastSelected.value != selected) {
                lastSelected.value = selected
                // The stored value is updated even outside keyboard mode, so a row selected by
                // touch does not tick later when the input mode switches.
                if (selected && inputMode.inputMode == InputMode.Keyboard) {
                    UiSoundCues.navigate()
                }
            }
        }
    }
    // SideEffect runs only after the composition commits, so an abandoned recomposition never
    // plays a sound or updates the stored value.
    SideEffect(updateFocusSound)
}

/** Plays [sound] when a local value changes, after composition applies it. */
@Composable
fun <T : Any?> SoundOnChange(
    value: T,
    sound: (oldValue: T, newValue: T) -> UiSound?,
) {
    if (!UiSoundCues.hooksEnabled) return
    val lastValue = remember { LastValue(value) }

    val updateSound = remember(value, lastValue, sound) {
        {
            // Only a change since the last applied value plays; the first composition seeds
            // LastValue, so a sheet or tab that is already open on entry stays silent.
            if (lastValue.value != value) {
                val oldValue = lastValue.value
                lastValue.value = value
                sound(oldValue, value)?.let(UiSoundCues::play)
            }
        }
    }
    SideEffect(updateSound)
}

/** Menu open/close sounds for local and navigation-backed sheets. */
@Composable
fun MenuSoundOnOpenChange(open: Boolean) {
    SoundOnChange(open) { _, newOpen -> if (newOpen) UiSound.MENU_OPEN else UiSound.MENU_CLOSE }
}

/** Page enter/exit sounds for StackNavigation route reveals. */
@Composable
fun PageSoundOnOpenChange(open: Boolean) {
    SoundOnChange(open) { _, newOpen -> if (newOpen) UiSound.PAGE_IN else UiSound.PAGE_OUT }
}

/** Tab sound when the selected tab changes after tab state settles. */
@Composable
fun <T> TabSoundOnChange(selectedIndex: T) {
    // Any index change plays the same cue, whatever the direction.
    SoundOnChange(selectedIndex) { _, _ -> UiSound.TAB }
}

/**
 * Plays a soft DIALOG_OPEN tick when a modal mounts, with a matching DIALOG_CLOSE tick on unmount.
 */
@Composable
fun DialogSound() {
    // With hooks off no effect is registered, so neither the open nor the close tick can play for
    // this dialog.
    if (!UiSoundCues.hooksEnabled) return
    DisposableEffect(Unit) {
        UiSoundCues.playSoft(UiSound.DIALOG_OPEN)
        onDispose {
            // The close tick passes through the same checks as every other cue, so it is dropped
            // while a game runs.
            UiSoundCues.playSoft(UiSound.DIALOG_CLOSE)
        }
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

