package app.jalmetra.display

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import com.caltania.widget.FrameRating
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bridge to the native jalmetra_drm compositor library.
 *
 * This object also feeds displayed frames into the Frames widget and signals
 * game content once the swapchain has published [CONTENT_FRAME_THRESHOLD]
 * frames. A publish gap longer than [STREAK_STALL_MS] starts a fresh streak;
 * only frames of the current streak are replayed into the frame rating when
 * content is signalled.
 */
@Suppress("KotlinJniMissingFunction")
object JalmeTraDrm {
    /** Published frames needed before game content is signalled. */
    private const val CONTENT_FRAME_THRESHOLD = 60

    /** A publish-to-publish gap longer than this starts a fresh streak. */
    private const val STREAK_STALL_MS = 250L

    /**
     * The library loads on first access to this object, before any external method here can be
     * called.
     */
    init {
        System.loadLibrary("jalmetra_drm")
    }

    @Volatile
    private var gameContentListener: (() -> Unit)? = null

    @Volatile
    private var frameRating: FrameRating? = null

    private val publishedFrames = AtomicInteger(0)
    private val gameContentSignalled = AtomicBoolean(false)
    private val streakFrameTimesMs = LongArray(CONTENT_FRAME_THRESHOLD)
    /**
     * lastFrameMs and streakStartMs are only touched inside methods synchronized on this object.
     */
    private var lastFrameMs = 0L
    private var streakStartMs = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Emits [AndroidEvent.ClearBootingSplash] on the main thread. */
    @JvmStatic
    fun clearBootingSplash() {
        mainHandler.post {
            PluviaApp.events.emit(AndroidEvent.ClearBootingSplash)
        }
    }

    /**
     * Called for every published frame. Counts it on the registered FrameRating;
     * before game content is signalled, frame times are recorded instead of
     * updating the rating. Does nothing while no FrameRating is registered.
     */
    @JvmStatic
    @Synchronized
    fun onFramePublished() {
        val fr = frameRating ?: return
        val nowMs = SystemClock.elapsedRealtime()
        fr.countDisplayFrame()
        // A gap over 250 ms moves the streak start to this frame. With lastFrameMs reset to 0, the
        // first frame after setFrameRating normally starts a streak.
        if (nowMs - lastFrameMs > STREAK_STALL_MS) streakStartMs = nowMs
        lastFrameMs = nowMs

        // After signalling, frames update the rating directly and are no longer recorded or
        // counted.
        if (gameContentSignalled.get()) {
            fr.update(nowMs)
            return
        }

        // The index stays within 0..59. The frame that reaches 60 sets the signalled flag, and the
        // whole method is synchronized, so no later frame gets here.
        val index = publishedFrames.getAndIncrement()
        streakFrameTimesMs[index] = nowMs
        if (index + 1 >= CONTENT_FRAME_THRESHOLD) {
            gameContentSignalled.set(true)
            // Replay the recorded frames that belong to the current streak.
            for (frameIndex in 0..index) {
                streakFrameTimesMs[frameIndex].let {
                    if (it >= streakStartMs) fr.countEarlierFrame(it)
                }
            }
            // The listener is read when the posted block runs, not when it is posted. A listener
            // set in between is still invoked.
            mainHandler.post {
                gameContentListener?.invoke()
                PluviaApp.events.emit(AndroidEvent.GamescopeGameContent)
            }
        }
    }

    /**
     * Register a lambda to be invoked on the main thread when game content is
     * signalled. Pass null to unregister.
     */
    @JvmStatic
    fun setGameContentListener(listener: (() -> Unit)?) {
        gameContentListener = listener
    }

    /**
     * Register the Frames widget's FrameRating so displayed frames are counted.
     * Pass null to unregister. Also resets the content-detection counters.
     */
    @JvmStatic
    @Synchronized
    fun setFrameRating(fr: FrameRating?) {
        frameRating = fr
        // The counters are reset under the same monitor as onFramePublished, so a frame cannot see
        // a half-reset state.
        if (fr != null) fr.trackDisplayFrames()
        publishedFrames.set(0)
        gameContentSignalled.set(false)
        lastFrameMs = 0L
        streakStartMs = 0L
    }

    /** Whether game content has been signalled since the last [setFrameRating]. */
    @JvmStatic
    val gameContentSeen: Boolean get() = gameContentSignalled.get()

    @JvmStatic
    external fun nativeStart(
        injectorDir: String,
        surface: Surface?,
        width: Int,
        height: Int,
    ): Int

    @JvmStatic
    external fun nativeStop()

    @JvmStatic
    external fun nativeSetFpsLimit(fps: Int)

    @JvmStatic
    external fun nativeSetPanelRefreshHz(hz: Int)

    @JvmStatic
    external fun nativeReshadeSetEffect(rid: String)

    @JvmStatic
    external fun nativeReshadeDisable()

    /**
     * Returns 0 when the command is accepted. GamescopeCommandQueue logs any other value as
     * rejected.
     */
    @JvmStatic
    external fun nativeGamescopeCommand(command: String): Int

    @JvmStatic
    external fun nativeRetargetSurface(
        surface: Surface?,
        width: Int,
        height: Int,
    ): Int

    @JvmStatic
    external fun nativeSetScanoutGeometry(
        drmWidth: Int,
        drmHeight: Int,
    )

    @JvmStatic
    external fun nativeScanoutLayout(): String

    @JvmStatic
    external fun nativePointerAbsolute(
        x: Int,
        y: Int,
    )

    @JvmStatic
    external fun nativePointerMotion(
        dx: Int,
        dy: Int,
    )

    @JvmStatic
    external fun nativePointerButton(
        linuxCode: Int,
        pressed: Boolean,
    )

    @JvmStatic
    external fun nativePointerAxis(
        axis: Int,
        value: Float,
    )

    @JvmStatic
    external fun nativeKey(
        linuxKeycode: Int,
        pressed: Boolean,
    )

    @JvmStatic
    external fun nativeInjectorSetSuspended(suspended: Boolean)

    @JvmStatic
    external fun nativeSetLsfgConfig(
        enabled: Boolean,
        memoryTarget: Int,
        targetFps: Int,
        sdrToHdrEnabled: Boolean,
        sdrToHdrNits: Int,
        hdrPeakNits: Int,
        libDir: String,
    )

    @JvmStatic
    external fun nativeInjectorStart(
        winePid: String,
        execFragment: String,
    ): Int

    @JvmStatic
    external fun nativeInjectorStop()

    @JvmStatic
    external fun nativeDisplayInfo(): String
}
