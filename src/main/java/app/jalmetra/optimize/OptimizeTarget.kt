package app.jalmetra.optimize

import app.jalmetra.ui.component.parseBooleanExtra
import app.jalmetra.ui.component.parsePositiveFpsLimit
import org.json.JSONObject
import kotlin.math.min

object OptimizeTarget {

    /** The user's own FPS-limiter cap, read from the "before" values of the container levers
     *  on the applied kept rungs and the pending rung. The first "fpsLimit" pin wins. No pin
     *  found → [current]; an explicitly-off limiter → unlimited, 0; a pin whose target does
     *  not parse → [fallback]. */
    fun userFpsCap(ladder: ProfileLadder?, current: Int, fallback: Int): Int {
        // Only applied kept rungs count, and they come before the pending rung, so a kept rung's
        // pin wins over the pending one's.
        val all = ladder?.kept.orEmpty().filter { it.applied }.flatMap { it.levers } +
            (ladder?.pending?.levers ?: emptyList())
        val fps = all.asSequence()
            .filter { it.optString("type") == "container" }
            .flatMap { it.optJSONArray("before").objects().asSequence() }
            .firstOrNull { it.optString("key") == "fpsLimit" } ?: return current
        // Only an explicit false returns unlimited; a missing or unparsed flag falls through to
        // the target.
        if (parseBooleanExtra(fps.optString("enabled")) == false) return 0
        return parsePositiveFpsLimit(fps.optString("target").trim()) ?: fallback
    }

    /** "Hot enough that the user should hear about it". Two sources count:
     *   - [m.cls] == "thermal_gpu" with a confident classification.
     *   - [m.throttleOnsetSec] != null: a throttle onset was seen. With no FPS windows that
     *     alone is enough; otherwise the run must also show a shed — an FPS drop of 3 or more
     *     from the second window to the last, a GPU-clock sag across the gameplay windows, or
     *     a gameplay-window [dips].
     *
     *     [i] is the run's user-FPS cap, threaded so [dips] uses the same target as
     *     [holdsTarget]. */
    fun hot(m: Metrics, d: Double?, i: Int): Boolean {
        if (m.cls == "thermal_gpu" && m.confident == true) return true
        if (m.throttleOnsetSec == null) return false
        // With no FPS windows there is nothing to check for a shed, so the onset alone counts.
        if (m.fpsBy5Min.isEmpty()) return true
        // Starts at the second window, not the first. Example: [55, 60, 57] gives 60 - 57 = 3,
        // which is a shed.
        val fpsShed = m.fpsBy5Min.size >= 2 && (m.fpsBy5Min[1] - m.fpsBy5Min.last()) >= 3
        // A gameplay-window GPU clock that ends at or below 90% of where it started.
        val gw = gameplayWindows(m.gpuClockBy5Min)
        // The first() > 0 guard keeps a zero starting clock from counting as a sag. Example: 600
        // to 540 is exactly 90%, so it dips.
        val gpuDip = gw.size >= 2 &&
            gw.first() > 0 && gw.last() <= gw.first() * 0.90
        return fpsShed || gpuDip || dips(m, d, i)
    }

    /** The run's FPS target: [d] when positive, else 60, clamped to 60 and to the user's
     *  cap [i] when one is set — one source of truth for [holdsTarget] and [dips]. */
    fun fpsTarget(d: Double?, i: Int): Double {
        // Example: d = 90 and i = 45 gives min(90, 60) = 60, then 45. With d null and i = 0 the
        // target is 60.
        val base = if (d != null && d > 0) d else 60.0
        val capped = min(base, 60.0)
        // An i of 0 or less means no user cap.
        return if (i > 0) min(capped, i.toDouble()) else capped
    }

    /** Gameplay-window 5-min buckets — drops the first bucket when there are >= 3, the
     *  menu/loading window, so startup minutes can't read as shipped fitness or dips. */
    private fun <T> gameplayWindows(list: List<T>): List<T> =
        if (list.size >= 3) list.drop(1) else list

    /** Whether any gameplay-window FPS bucket falls below 95% of the target. */
    fun dips(m: Metrics, d: Double?, i: Int): Boolean {
        val target = fpsTarget(d, i)
        // Example: a target of 60 flags any gameplay bucket below 57.
        return gameplayWindows(m.fpsBy5Min).any { it < target * 0.95 }
    }

    /** The shipped fitness check: held the target (~2 FPS grace band) with no gameplay
     *  sag. Named so the verdict and [met]'s Performance/Balanced tiers read the SAME
     *  standard. */
    fun holdsTarget(m: Metrics, d: Double?, i: Int): Boolean {
        val steady = m.steadyFps
        // Example: a target of 60 needs a steady FPS of at least 58.2. A null steady FPS never
        // holds.
        return steady != null && steady >= fpsTarget(d, i) * 0.97 && !dips(m, d, i)
    }

    /** Does a just-assessed run afterwards meet the profile's goal?
     *  PERFORMANCE / POTATO = target held and not [hot]; BALANCED = target held, not hot and
     *  < 2% stutter (unknown stutter counts as 0); QUALITY = a known stutter share < 1%;
     *  POWER = >= 20 min of gameplay and not hot; OFF = never. */
    fun met(profile: OptimizeProfile, after: Metrics, d: Double?, i: Int): Boolean {
        val stutter = after.stutterShare
        // Computed once and shared by every tier that checks heat.
        val burning = hot(after, d, i)
        return when (profile) {
            OptimizeProfile.PERFORMANCE,
            OptimizeProfile.POTATO -> holdsTarget(after, d, i) && !burning
            OptimizeProfile.BALANCED ->
                holdsTarget(after, d, i) && !burning && (stutter ?: 0.0) < 0.02
            // QUALITY ignores the FPS target and heat. An unknown stutter share never meets it.
            OptimizeProfile.QUALITY -> stutter != null && stutter < 0.01
            // 1200 seconds is the 20-minute gameplay floor.
            OptimizeProfile.POWER -> after.gameplaySec >= 1200 && !burning
            OptimizeProfile.OFF -> false
        }
    }

    /** Outcome of [settle]: (result, reason, done). A judged run ("helped", "no_change" or
     *  "worse") that meets the profile's goal settles as "helped"/"target_met" and done;
     *  aborted runs and all others keep their own result and reason. */
    data class Settled(val result: String, val reason: String?, val done: Boolean)

    fun settle(
        profile: OptimizeProfile,
        result: String,
        s: String?,
        after: Metrics,
        d: Double?,
        i: Int,
        aborted: Boolean
    ): Settled {
        /**
         * Every path that fails keeps the caller's result and reason and reports done = false.
         */
        if (aborted || (result != "helped" && result != "no_change" && result != "worse") ||
            !met(profile, after, d, i)
        ) return Settled(result, s, false)
        return Settled("helped", "target_met", true)
    }

    /** Baseline goal-met: with a clean ladder (trying, nothing kept, pending or tried) a
     *  baseline that already meets the profile's goal needs no optimization. Never applies
     *  when [s] is "continue". */
    fun metAtBaseline(
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        metrics: Metrics?,
        d: Double?,
        i: Int,
        s: String?
    ): Boolean =
        s != "continue" &&
            ladder.state == LadderState.TRYING &&
            ladder.kept.isEmpty() &&
            ladder.pending == null &&
            ladder.tried.isEmpty() &&
            metrics != null &&
            met(profile, metrics, d, i)
}
