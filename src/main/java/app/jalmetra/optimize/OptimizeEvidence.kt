package app.jalmetra.optimize

import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The evidence ladder: the lines and offers a finding may use, derived from the run's metrics.
 */
object OptimizeEvidence {

    /** fps_*_by_5min, oldest→newest. With at least three windows the first one is skipped; the last
     *  one is always kept. */
    private fun gameplayWindows(list: List<Int>): List<Int> =
        if (list.size >= 3) list.drop(1) else list

    /** First vs. last gameplay window. Null unless there are at least two windows, the last is above
     *  zero and it is at least 3 fps below the first. */
    fun drop(m: Metrics): Line.Drop? {
        // The first window is skipped only with three or more. For example, [50, 60, 58, 54]
        // compares 60 with 54.
        val w = gameplayWindows(m.fpsBy5Min)
        if (w.size < 2) return null
        val from = w.first()
        val to = w.last()
        // 60 to 54 is 6 fps lower, so it counts as a drop. 60 to 58 does not. A last window of 0
        // never counts.
        return Line.Drop(from, to).takeIf { to > 0 && from - to >= 3 }
    }

    /** Whole minutes (at least 1) until the GPU throttle began. Null for every class outside
     *  [HEAT_CLASSES], without a throttle onset, and for gpu when there is no [drop]. */
    fun droppedAfterMin(klass: String?, m: Metrics?): Int? {
        m ?: return null
        if (klass !in HEAT_CLASSES) return null
        val onset = m.throttleOnsetSec ?: return null
        // gpu needs a real fps drop as well as an onset. thermal_gpu needs only the onset.
        if (klass == "gpu" && drop(m) == null) return null
        // Rounds down to whole minutes, with a floor of 1. An onset at 45 s gives 1; at 150 s it
        // gives 2.
        return (onset / 60).coerceAtLeast(1)
    }

    /** The single evidence line a finding may use. Per-class arms, matching [droppedAfterMin]'s gate
     *  for gpu; unknown classes return null. */
    fun line(klass: String?, m: Metrics?): Line? {
        m ?: return null
        val steady = m.steadyFps?.roundToInt()?.takeIf { it > 0 }
        // A share of 0.004 rounds to 0% and is dropped. A share of 0.012 gives 1%.
        val stutter = m.stutterShare?.times(100)?.roundToInt()?.takeIf { it >= 1 }?.let(Line::Stutter)
        // With steady 60, a p10 of 45 is kept because it is at most 48. A p10 of 50 is dropped.
        val fps = steady?.let {
            Line.Fps(
                it,
                m.fpsP10?.roundToInt()?.takeIf { p -> p > 0 && p <= it * 0.8 }
            )
        }
        return when (klass) { // gpu: the drop only counts with a throttle onset, else the fps line
            "present_locked" -> stutter ?: fps
            "memory" -> stutter
            "thermal_gpu" -> drop(m) ?: fps
            "gpu" -> drop(m).takeIf { m.throttleOnsetSec != null } ?: fps
            "cpu_single", "cpu_multi" -> fps
            else -> null
        }
    }

    /** The display's fps target, when the run's first gameplay window reached at least 95% of it. */
    fun reachedFps(m: Metrics?): Int? {
        m ?: return null
        // Only a run with a drop can report a reached target, because d.from is its first gameplay
        // window.
        drop(m)?.let { d ->
            val target = OptimizeTarget.fpsTarget(m.refreshHz, 0)
            // The 95% check uses the unrounded target. Only the returned value is rounded.
            val table = target.roundToInt()
            return if (d.from >= target * 0.95) table else null
        }
        return null
    }

    /** What to offer: stutter classes get [Offer.Stutter]; otherwise a steady target (the promise when
     *  positive, else [reachedFps]) flagged with heat, or [Offer.Heat] / [Offer.Smoother] without one.
     *  heat = thermal_gpu, or a heat class whose throttle began inside the run. */
    fun offer(klass: String?, m: Metrics?, promise: Int?): Offer {
        if (klass in STUTTER_CLASSES) return Offer.Stutter
        val heat = klass == "thermal_gpu" || droppedAfterMin(klass, m) != null
        // A promise of zero or below falls through to reachedFps.
        val target = promise?.takeIf { it > 0 } ?: reachedFps(m)
        if (target != null) return Offer.Steady(target, heat)
        return if (heat) Offer.Heat else Offer.Smoother
    }

    /** What the prompt may offer: a single value. */
    sealed interface Offer {
        data class Steady(val fps: Int, val lessHeat: Boolean) : Offer
        data object Heat : Offer
        data object Smoother : Offer
        data object Stutter : Offer
    }

    /** What the prompt may say about the run: a drop, the fps, or the stutter share. */
    sealed interface Line {
        /** fps of the first and last gameplay windows. */
        data class Drop(val from: Int, val to: Int) : Line
        /** Steady rate, with the dips (p10) when they are at most 80% of it. */
        data class Fps(val fps: Int, val dipsTo: Int?) : Line
        /** The stutter share, in percent. */
        data class Stutter(val pct: Int) : Line
    }

    /** Expected steady fps, parsed from JSON; only values in 20..240 are accepted. */
    data class Expected(val steadyFps: Int) {
        companion object {
            private val FPS = 20..240
            fun parse(obj: JSONObject?): Expected? =
                obj?.optIntOrNull("steady_fps")
                    ?.takeIf { it in FPS }
                    ?.let { Expected(it) }
        }
    }

    // Bottleneck classes treated as GPU heat and as stutter.
    private val HEAT_CLASSES = setOf("gpu", "thermal_gpu")
    private val STUTTER_CLASSES = setOf("memory", "present_locked")
}
