package app.jalmetra.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.ui.enums.Orientation
import java.util.EnumSet

/**
 * The user-chosen orientation for the launcher screens. Not applied while an
 * in-game XEnvironment is running.
 */
@Suppress("MemberVisibilityCanBePrivate")
object LauncherOrientation {
    private val AUTO = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    // Concrete phases in rotation order, starting from the natural orientation.
    private val PORTRAIT_NATURAL_RING = intArrayOf(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
    )
    private val LANDSCAPE_NATURAL_RING = intArrayOf(
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
    )

    /**
     * Rotation ring backing the lock-orientation toggle: the four concrete phases,
     * starting one step past the natural orientation, followed by [AUTO].
     */
    fun ring(naturalPortrait: Boolean): IntArray {
        // Natural portrait gives LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE, PORTRAIT, AUTO,
        // so the first tap moves off the natural phase.
        val earth = if (naturalPortrait) PORTRAIT_NATURAL_RING else LANDSCAPE_NATURAL_RING
        // rotate the natural ring by one, then AUTO.
        return intArrayOf(earth[1], earth[2], earth[3], earth[0], AUTO)
    }

    /**
     * True when the device's natural orientation is portrait: the current orientation
     * at rotation 0/180, its opposite at rotation 90/270.
     */
    fun naturalPortrait(activity: Activity): Boolean {
        @Suppress("DEPRECATION")
        val rotation = activity.windowManager.defaultDisplay.rotation
        val portraitish = rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270
        // At 90/270 the display is turned a quarter, so a landscape configuration there means the
        // natural orientation is portrait.
        return if (portraitish) currentlyPortrait(activity) else !currentlyPortrait(activity)
    }

    fun currentlyPortrait(activity: Activity): Boolean = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** True when [conformTo] is empty or holds only [Orientation.UNSPECIFIED]. */
    fun isAuto(conformTo: EnumSet<Orientation>): Boolean = conformTo.isEmpty() || (conformTo.size == 1 && conformTo.contains(Orientation.UNSPECIFIED))

    /** The orientation to request for the launcher: [stored] if concrete, otherwise [AUTO]. */
    fun launcherTarget(stored: Int = stored()): Int = if (isConcrete(stored)) stored else AUTO

    /**
     * Stored lock as Compose state so observers recompose when it changes. Loaded
     * from [PrefManager] on first read.
     */
    private val observed = mutableStateOf<Int?>(null)

    /**
     * The preference is read once; later reads use the cached state until store() replaces it.
     */
    fun stored(): Int = observed.value ?: PrefManager.launcherOrientation.also { observed.value = it }

    fun store(target: Int) {
        // State and preference are both updated so observers and later launches agree.
        observed.value = target
        PrefManager.launcherOrientation = target
    }

    /** One toggle tap: advance a locked ring, or leave auto for a concrete lock. */
    fun nextState(current: Int, naturalPortrait: Boolean, isPortrait: Boolean): Int {
        val earth = ring(naturalPortrait)
        val index = earth.indexOf(current)
        // From the last concrete phase this wraps onto AUTO at the end. AUTO is not concrete, so
        // it falls through to the branch below.
        if (index >= 0 && isConcrete(current)) return earth[(index + 1) % earth.size]
        // Auto: land on the first concrete phase on the other axis from isPortrait.
        return earth.firstOrNull { isConcrete(it) && isPortraitOrientation(it) != isPortrait }
            ?: earth[0]
    }

    /**
     * Apply the stored orientation now. No-op on headsets and while an XEnvironment
     * is running.
     */
    fun applyStored(activity: Activity) {
        if (MainActivity.isHeadset(activity)) return
        if (PluviaApp.xEnvironment != null) return
        val target = launcherTarget()
        // Writes only on a change, so repeated calls do not request the same orientation again.
        if (activity.requestedOrientation != target) activity.requestedOrientation = target
    }

    /** A concrete phase (not [AUTO]). */
    fun isConcrete(orientation: Int): Boolean = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
        orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
        orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
        orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

    /** Whether [orientation] is one of the portrait phases (either side). */
    fun isPortraitOrientation(orientation: Int): Boolean = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
        orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
}
