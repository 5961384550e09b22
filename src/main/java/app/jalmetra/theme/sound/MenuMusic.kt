package app.jalmetra.theme.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.File
import timber.log.Timber

/**
 * Plays a sound pack's menu music in the background of the whole app and gates it by lifecycle rules:
 *   - while a game is running, nothing plays;
 *   - the music plays while the app is in the foreground;
 *   - a session for the same pack is kept and reused instead of being reopened.
 *
 * Audio focus uses [AudioFocusRequest] and [AudioManager.OnAudioFocusChangeListener]: pause and resume on
 * transient loss, duck to 25% when the loss may be ducked, stop and give up focus on a permanent loss.
 *
 * Playback is driven from a dedicated handler thread. Fades run as a posted loop that can be cancelled.
 */
object MenuMusic {
    /** The open players, or null when nothing is open. */
    private var session: Session? = null

    /** The directory, manifest, and key of the menu music we are currently meant to be playing. */
    @Volatile private var target: Target? = null

    /** The master enable switch for menu music. */
    @Volatile private var enabled = false

    /** The application's lifecycle foreground status. */
    @Volatile private var foreground = false

    /** Whether a game is running. */
    @Volatile private var gameRunning = false

    /** The music thread's handler, created on demand. */
    @Volatile private var handler: Handler? = null

    /** Global context needed to delegate calls to underlying [AudioManager] services. */
    @Volatile private var appContext: Context? = null

    // The fields below are only touched on the handler's thread.
    /** The held audio focus request, or null. */
    private var focusRequest: AudioFocusRequest? = null

    /** Whether the music is playing. */
    private var playing = false

    /** Volume factor from audio focus; below 1 while ducked. */
    private var duck = 1f

    /** Whether we paused ourselves for a transient loss of focus. Cleared by regaining of said focus. */
    private var focusPaused = false

    private val lock = Any()

    /** Music volume from the settings. */
    @Volatile private var volume = SoundSettings().musicVolume

    /** The running fade, or null. */
    internal var fade: Runnable? = null

    /** The music gain, 0..1, before the volume and duck are applied. */
    internal var gain = 0f

    /**
     * Configure the music for [key]'s pack (or turn it off), and keep it reconciled with the lifecycle rules.
     *
     * @param dir the active pack's directory, or null when there is no pack playing.
     * @param manifest the active pack's manifest, or null when there is no pack playing.
     * @param enabled whether menu music should be audible at all.
     * @param volume the music volume.
     */
    fun configure(
        context: Context,
        key: String?,
        dir: File?,
        manifest: SoundPackManifest?,
        enabled: Boolean,
        volume: Float,
    ) {
        // Keep the application context, so no activity is held by this object.
        appContext = context.applicationContext
        // A pack whose manifest has no music clears the target, which stops any playing session.
        target = if (key != null && dir != null && manifest != null && manifest.music) {
            Target(key, dir, manifest)
        } else {
            null
        }
        this.enabled = enabled
        this.volume = SoundState.clampVolume(volume)
        schedule()
    }

    /**
     * Apply the app's foreground status.
     *
     * @param isForeground whether the app is visible.
     */
    fun setForeground(isForeground: Boolean) {
        // An unchanged status posts nothing.
        if (foreground == isForeground) return
        foreground = isForeground
        schedule()
    }

    /**
     * Set whether the user is currently in a game, which forces menu music to pause.
     *
     * @param isGameRunning whether the user is currently in a game.
     */
    fun setGameRunning(isGameRunning: Boolean) {
        if (gameRunning == isGameRunning) return
        gameRunning = isGameRunning
        schedule()
    }

    private fun handler(): Handler = synchronized(lock) { handlerLocked() }

    /** Construct a backing thread for the music if one does not exist. Synchronized externally. */
    private fun handlerLocked(): Handler = handler ?: run {
        val thread = HandlerThread("MenuMusic").apply { start() }
        val newHandler = Handler(thread.looper)
        handler = newHandler
        newHandler
    }

    /** Post a reconciling run to the music thread. */
    private fun schedule() {
        // Creating the thread and quitting it share the lock, so a post never goes to a looper
        // that [quitIfIdle] has just stopped.
        synchronized(lock) {
            // With no thread and nothing to play, foreground and game changes post nothing and
            // start no thread.
            if (handler == null && (!enabled || target == null)) return // there is nothing to play and nothing to reconcile.
            handlerLocked().post { reconcile() }
        }
    }

    /**
     * Stop the background thread once nothing is open, fading, holding focus or configured to play.
     *
     * Synchronized with [schedule], so a post never lands on a looper that is quitting.
     */
    private fun quitIfIdle() {
        synchronized(lock) {
            // Do not stop if in the middle of track activities or configured to enabled music.
            if (session != null || fade != null || focusRequest != null || (enabled && target != null)) return
            handler?.looper?.quitSafely()
            handler = null
        }
    }

    /**
     * Whether the music should currently be audible, based on the desired target and lifecycle considerations.
     */
    private fun shouldPlay(): Boolean = enabled && target != null && foreground && !gameRunning

    /**
     * Bring the playing state in line with the desired target and the lifecycle rules.
     */
    private fun reconcile() {
        // Read the volatile fields once, so every check in this run sees the same values.
        val target = target
        val session = session

        if (session != null && (target == null || !enabled)) {
            // The music fades out only if it can be heard. A paused session is released at once.
            if (playing) fadeTo(0f, FADE_OUT_MS) { releaseSession(); quitIfIdle() } else { releaseSession(); quitIfIdle() }
            return
        }

        if (session == null && (target == null || !enabled)) {
            quitIfIdle()
            return
        }

        // The pack changed, so close its players. start below then opens the new pack's session.
        if (session != null && target != null && session.key != target.key) {
            releaseSession()
        }

        if (shouldPlay() && target != null) {
            // While paused for a transient focus loss with focus still held, the AUDIOFOCUS_GAIN
            // callback resumes the music, not reconcile. Once focus is gone, start asks for it
            // again.
            if (!focusPaused || focusRequest == null) start(target)
        } else if (playing) {
            // This pauses rather than releases, so the session and its position stay ready to
            // resume. Focus is given up while the music is not wanted.
            fadeTo(0f, FADE_OUT_MS) { pauseNow(abandon = true) }
        }

        applyVolume()
    }

    /**
     * Begin playing the menu music for a [target] (or resume it if it already exists).
     *
     * @param target the target menu music to play.
     */
    private fun start(target: Target) {
        // A running fade, such as a fade-out, does not count as settled, so start goes on and its
        // fade-in replaces it.
        if (playing && fade == null) return

        var active = session?.takeIf { it.key == target.key }

        if (active == null) {
            // No reusable session: drop whatever is open.
            releaseSession()
        }

        // Without focus, stay silent; a later reconcile tries again.
        if (!requestFocus()) return

        // If the session cannot be opened, the focus that was just granted is given back.
        val live = active ?: openSession(target)?.also { session = it } ?: run {
            abandonFocus()
            return
        }

        val player = live.current ?: return
        try {
            if (!player.isPlaying) player.start()
            live.started = true
            playing = true
            Timber.d("MenuMusic: playing ${target.key}")
        } catch (e: Exception) {
            Timber.w(e, "MenuMusic: start failed")
            releaseSession()
            return
        }
        // Fade in from the current gain rather than start at full volume.
        fadeTo(1f, FADE_IN_MS, onEnd = null)
    }

    /** Open both the intro and the menu music players for a [target]. */
    private fun openSession(target: Target): Session? {
        val menu = try {
            SteamSounds.menuMusic(target.dir, target.manifest)
        } catch (e: Exception) {
            null
        }
        if (menu == null) {
            Timber.w("MenuMusic: pack has no menu music")
            return null
        }

        val intro = try {
            SteamSounds.introMusic(target.dir, target.manifest)
        } catch (e: Exception) {
            null
        }

        val newSession = Session(target.key)
        val menuPlayer = newPlayer(menu, looping = true)
        val introPlayer = intro?.let { newPlayer(it, looping = false) }

        // Gaplessly chain the intro and the menu track.
        if (introPlayer != null && menuPlayer != null) {
            try {
                // The player switches to the menu track by itself when the intro ends. The
                // completion listener below only updates the session's players.
                introPlayer.setNextMediaPlayer(menuPlayer)
            } catch (e: Exception) {
                Timber.w(e, "MenuMusic: cannot chain the intro")
            }
            introPlayer.setOnCompletionListener { finished ->
                // Make sure it is the expected session.
                if (session !== newSession) return@setOnCompletionListener
                val next = newSession.next
                // Only hand over if the finished player is still the current one.
                if (newSession.current === finished && next != null) {
                    newSession.current = next
                    newSession.next = null
                    finished.release()
                    applyVolume()

                    // If the menu is still not playing after the intro ends, try to start it manually.
                    try {
                        // Checking playing keeps a menu that was paused during the intro from
                        // being started again.
                        if (playing && !next.isPlaying) next.start()
                    } catch (e: Exception) {
                        Timber.w(e, "MenuMusic: menu track did not start after the intro")
                    }
                }
            }
            newSession.current = introPlayer
            newSession.next = menuPlayer
        } else {
            // Only one player prepared. An intro on its own plays once and does not loop.
            newSession.current = introPlayer ?: menuPlayer
            newSession.next = null
        }

        // Both players failed to prepare.
        if (newSession.current == null) {
            Timber.w("MenuMusic: no playable track in the pack")
            return null
        }
        return newSession
    }

    /** Build a [MediaPlayer] for [file]. Returns null if it could not be prepared. */
    private fun newPlayer(file: File, looping: Boolean): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(attributes)
            player.setDataSource(file.path)
            player.isLooping = looping
            // Players start silent; the fade-in from gain 0 raises the volume, so a new track does
            // not start with a jump in loudness.
            player.setVolume(0f, 0f)
            player.setOnErrorListener { failed, what, extra ->
                Timber.w("MenuMusic: player error $what/$extra on ${file.name}")
                // An error on one of the session's players releases the whole session.
                if (session?.current === failed || session?.next === failed) {
                    cancelFade()
                    releaseSession()
                }
                // Returning true means the player does not go on to call its completion listener
                // after the error.
                true // always handled
            }
            // prepare blocks while the file is read; this runs on the music thread, not the
            // caller's.
            player.prepare()
            player
        } catch (e: Exception) {
            Timber.w(e, "MenuMusic: cannot open ${file.name}")
            // A player that failed setup is released here, because no session owns it.
            player.release()
            null
        }
    }

    /** Pause playback at once, and give up focus if the app no longer wants to play. */
    private fun pauseNow(abandon: Boolean) {
        try {
            session?.current?.takeIf { it.isPlaying }?.pause()
        } catch (e: Exception) {
            Timber.w(e, "MenuMusic: pause failed")
        }
        // The player's position is kept, so resuming continues from the same point.
        playing = false
        // Gain goes to 0 so the next start fades in from silence.
        gain = 0f
        Timber.d("MenuMusic: paused")
        if (abandon) abandonFocus()
    }

    /** Stop and free the current session. */
    private fun releaseSession() {
        cancelFade()
        val ending = session
        if (ending == null) {
            playing = false
            abandonFocus()
            return
        }
        session = null
        playing = false
        gain = 0f
        Timber.d("MenuMusic: released ${ending.key}")
        // next can be a menu player that has not started yet, so it is released as well.
        for (player in listOfNotNull(ending.current, ending.next)) {
            try {
                player.release()
            } catch (e: Exception) {
                Timber.w(e, "MenuMusic: release failed")
            }
        }
        abandonFocus()
    }

    /**
     * Ramp the music gain to [toGain] over `duration` ms and run [onEnd] when it lands.
     */
    private fun fadeTo(toGain: Float, duration: Long, onEnd: (() -> Unit)?) {
        cancelFade()
        val scheduler = handler()
        val from = gain
        val started = SystemClock.uptimeMillis()

        val runnable = object : Runnable {
            override fun run() {
                // Each posted step checks that it is still the current fade, so a step that was
                // already queued when the fade was cancelled or replaced does nothing.
                if (fade !== this) return // the fade was cancelled
                val elapsed = SystemClock.uptimeMillis() - started
                // For example, 200 ms into an 800 ms fade from 0 to 1, progress is 0.25 and gain
                // is 0.25.
                val progress = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
                gain = from + (toGain - from) * progress
                applyVolume()
                if (progress >= 1f) {
                    fade = null
                    onEnd?.invoke()
                } else {
                    // A step every 40 ms, about 25 a second, so an 800 ms fade-in takes about 20
                    // steps.
                    scheduler.postDelayed(this, 40)
                }
            }
        }
        fade = runnable
        scheduler.post(runnable)
    }

    /**
     * Cancel the current fade, if any.
     */
    private fun cancelFade() {
        fade?.let { handler?.removeCallbacks(it) }
        fade = null
    }

    /** Push (volume * gain * duck) to the players that exist. Run on [handler]. */
    internal fun applyVolume() {
        val active = session ?: return
        // For example, volume 0.8, gain 1 and duck 0.25 give 0.2.
        val value = (volume * gain * duck).coerceIn(0f, 1f)
        for (player in listOfNotNull(active.current, active.next)) {
            try {
                player.setVolume(value, value)
            } catch (e: Exception) {
                Timber.w(e, "MenuMusic: volume failed")
            }
        }
    }

    /**
     * Gain audio focus, if not already held. Run on [handler].
     *
     * @return whether audio focus was granted.
     */
    private fun requestFocus(): Boolean {
        if (focusRequest != null) return true
        val audio = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false

        // The listener runs on the music thread, so the focus fields stay on one thread.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(focusListener, handler())
            .build()
        val granted = try {
            audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (e: Exception) {
            Timber.w(e, "MenuMusic: audio focus request failed")
            false
        }
        if (granted) {
            focusRequest = request
            duck = 1f
            focusPaused = false
        }
        return granted
    }

    /** Give up audio focus (if it exists). */
    private fun abandonFocus() {
        val request = focusRequest ?: return
        // The request is cleared before the system call, so a failed abandon still leaves it
        // marked as not held.
        focusRequest = null
        focusPaused = false
        val audio = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            audio.abandonAudioFocusRequest(request)
        } catch (e: Exception) {
            Timber.w(e, "MenuMusic: abandon audio focus failed")
        }
    }

    /**
     * Handles audio focus change events.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Transient loss : pause
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // focusPaused keeps reconcile from restarting the music until focus comes back.
                focusPaused = true
                cancelFade()
                pauseNow(abandon = false)
            }
            // A loss may be ducked, so keep playing but duck.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // 25% of the normal level; applyVolume multiplies this into the players' volume.
                duck = 0.25f
                applyVolume()
            }
            // Permanent loss: pause and give up focus.
            AudioManager.AUDIOFOCUS_LOSS -> {
                focusPaused = false
                cancelFade()
                pauseNow(abandon = true)
            }
            // Regained: restore full volume and resume if we paused for a transient loss.
            AudioManager.AUDIOFOCUS_GAIN -> {
                duck = 1f
                if (focusPaused) {
                    focusPaused = false
                    val current = target
                    // Focus is still held, so start skips the request and fades in from gain 0.
                    if (shouldPlay() && current != null) start(current)
                }
                applyVolume()
            }
        }
    }

    /**
     * The players opened for one pack.
     */
    private class Session(val key: String) {
        var current: MediaPlayer? = null
        var next: MediaPlayer? = null
        var started: Boolean = false
    }

    /** The music we want to be playing. */
    private class Target(val key: String, val dir: File, val manifest: SoundPackManifest)

    /** Common audio attributes for our music. */
    private val attributes by lazy {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
    }

    private const val FADE_IN_MS = 800L
    private const val FADE_OUT_MS = 400L
}
