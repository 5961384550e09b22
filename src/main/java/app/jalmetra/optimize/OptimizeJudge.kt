package app.jalmetra.optimize

import kotlin.math.roundToLong
import org.json.JSONObject

/** The decision half: baselines, crashes, the measured verdict, resolution economics, run
 *  outcomes. Pure — no state, no device IO; history comes in as newest-first run records,
 *  steps as the ledger's JSON records. */
object OptimizeJudge {
    /** The guest exiting on its own. That alone is not a crash; it is one only when the
     *  fingerprint is fatal (see fatalEnd / fatalFingerprint). */
    private val SELF_EXITS = setOf("guest_terminated", "processes_exited")
    /** Crash kinds that are fatal regardless of the crash code (see fatalFingerprint). */
    private val FATAL_KINDS = setOf("exception", "assert", "device_lost")

    /** Classes whose baseline counts as GPU-bound without looking at the gpu load series. */
    private val GPU_CLASSES = setOf("gpu", "thermal_gpu")

    /** GPU-bound by class, or by a median gameplay gpu load of 60 or more. */
    fun gpuBound(baseline: Metrics): Boolean =
        baseline.cls in GPU_CLASSES || (median(gameplayWindows(baseline.gpuBy5Min)) ?: 0.0) >= 60.0 - 1e-9

    /** The `after` session reduced to the windows comparable with the baseline, the indices
     *  dropped as menu windows, and how many gameplay windows were left. */
    data class Windows(val after: Metrics, val excluded: List<Int>, val left: Int)

    /** For a GPU-bound baseline, drops `after` windows whose gpu load sits far below the
     *  baseline's median while fps holds near the peak — menu windows, not gameplay. null when
     *  there is no peak, the baseline isn't GPU-bound or the series don't line up. */
    fun comparableWindows(baseline: Metrics, after: Metrics, minPeak: Double?): Windows? {
        if (minPeak == null || minPeak <= 0.0 || !gpuBound(baseline)) return null
        /**
         * A baseline with no gameplay gpu load, or a zero median, gives no reference.
         */
        val refPeak = median(gameplayWindows(baseline.gpuBy5Min))?.takeIf { it > 0.0 } ?: return null
        val fps = after.fpsBy5Min
        val gpu = after.gpuBy5Min
        if (fps.isEmpty() || gpu.size != fps.size) return null
        val n = fps.size
        /**
         * The first window is never excluded when there are 3 or more, matching gameplayWindows.
         */
        val firstIdx = if (n >= 3) 1 else 0
        /**
         * The window is menu-like when gpu load is below 40% of the baseline median while fps is
         * at least 95% of the bar. With refPeak 80 and minPeak 60, that means gpu < 32 and fps ≥
         * 57.
         */
        val excl = (firstIdx until n).filter { gpu[it] < 0.4 * refPeak - 1e-9 && fps[it] >= minPeak * 0.95 - 1e-9 }
        if (excl.isEmpty()) return Windows(after, emptyList(), n - firstIdx)
        val keep = (0 until n).filter { it !in excl }
        val firstKept = (firstIdx until n).filter { it !in excl }
        /**
         * The mean covers kept windows from firstIdx on, so the first window is not included. If
         * nothing is left, the previous steady fps is kept.
         */
        val steady = if (firstKept.isEmpty()) after.steadyFps
        else firstKept.map { fps[it] }.average()
        /**
         * Clock and work series are trimmed only when they align with the fps series. Otherwise
         * they are kept unchanged.
         */
        val trimmed = after.copy(
            fpsBy5Min = keep.map { fps[it] },
            gpuBy5Min = keep.map { gpu[it] },
            gpuClockBy5Min = if (after.gpuClockBy5Min.size == n) keep.map { after.gpuClockBy5Min[it] } else after.gpuClockBy5Min,
            gpuWorkBy5Min = if (after.gpuWorkBy5Min.size == n) keep.map { after.gpuWorkBy5Min[it] } else after.gpuWorkBy5Min,
            steadyFps = steady,
        )
        return Windows(trimmed, excl, firstKept.size)
    }

    /** The series without its first window when it has three or more windows. */
    private fun gameplayWindows(w: List<Int>): List<Int> = if (w.size >= 3) w.drop(1) else w

    private fun median(w: List<Int>): Double? {
        val v = w.sorted()
        if (v.isEmpty()) return null
        // An even count averages the middle two. For example, [40, 50, 70, 90] → 60.0.
        return if (v.size % 2 == 1) v[v.size / 2].toDouble() else (v[v.size / 2 - 1] + v[v.size / 2]) / 2.0
    }

    /** The newest run with at least a minute of gameplay. */
    fun baselineOf(runsNewestFirst: Sequence<JSONObject>): Metrics? =
        runsNewestFirst.map { Metrics.fromRun(it) }.firstOrNull { it.gameplaySec >= 60 }

    /** An early guest termination, a forced close of a session that never started, a fatal
     *  self-exit, or a frozen window. */
    fun isCrash(m: Metrics): Boolean = m.gameplaySec < 120 && m.exitReason == "guest_terminated"
        || (m.exitReason == "force_close" && failedStart(m)) || fatalEnd(m) || frozen(m)

    /** The window never opened, or no gameplay was measured. */
    fun failedStart(m: Metrics): Boolean = !m.windowSeen || m.gameplaySec <= 0

    /** Frames stopped for 30 s or more while the window stayed up, and the session ended on
     *  something other than a self-exit. */
    fun frozen(m: Metrics): Boolean {
        val stopped = m.framesStoppedSec ?: return false
        // A null mainWindowMapped counts as mapped. A null exit reason is never frozen.
        return stopped >= 30 && m.gameplaySec > 0 && m.windowSeen
            && m.mainWindowMapped != false && m.exitReason != null && m.exitReason !in SELF_EXITS
    }

    /** Early FATAL self-exit — crash only when the fingerprint says fatal. */
    fun fatalEnd(m: Metrics): Boolean = m.gameplaySec < 600 && m.exitReason in SELF_EXITS
        && fatalFingerprint(m.crashKind, m.crashCode)

    /** Is this fingerprint FATAL? exception/assert/device_lost always are; unimplemented only
     *  when it names a call that is not a syscall stub. */
    fun fatalFingerprint(kind: String?, code: String?): Boolean {
        if (kind in FATAL_KINDS) return true
        // Unimplemented with no code is not fatal.
        return kind == "unimplemented" && code != null && !code.startsWith("syscall_")
    }

    /** A session without a usable record: start again, or give up as a crash. */
    sealed class Lost {
        data class Again(val failedStarts: Int) : Lost()
        data class Crash(val after: Metrics, val reason: String? = null) : Lost()
    }

    /**
     * A record with a started window resets the retry count. Otherwise the second consecutive
     * failed start becomes a crash.
     */
    fun lostSession(failed: Int, last: Metrics?, module: String?): Lost = when {
        last != null && isCrash(last) -> Lost.Crash(last)
        last != null && !failedStart(last) -> Lost.Again(0)
        // For example, failed 0 → Again(1), and failed 1 → Crash with reason no_window.
        failed + 1 < 2 -> Lost.Again(failed + 1)
        else -> Lost.Crash(
            last ?: Metrics(gameplaySec = 0, exitReason = if (module != null) "app_killed" else "no_exit", windowSeen = false),
            reason = "no_window",
        )
    }

    /** Judges one measured session against its baseline. */
    fun judge(
        after: Metrics,
        before: Metrics?,
        hung: Boolean,
        /** Consecutive sessions too short to compare. */
        shortSessions: Int,
        /** Fps bar of the baseline; null = no bar. */
        baselineMinPeak: Double?,
        /** Consecutive sessions whose window never appeared. */
        failedStarts: Int,
    ): Decision {
        // A failed start re-runs once, the second one closes as a crash.
        if (failedStart(after)) return if (isCrash(after)) Decision.Crash
            else if (failedStarts + 1 >= 2) Decision.Final("crash", reason = "no_window")
            else Decision.NoWindow(failedStarts + 1)
        // Under 60 s is TooShort and does not advance the short-session count.
        if (after.gameplaySec < 60) return Decision.TooShort
        // A crash repeating the baseline's own crash (same exit reason and hash) is not new.
        val crash = isCrash(after) && (before == null || !isCrash(before)
            || before.exitReason != after.exitReason || before.crashHash != after.crashHash)
        if (crash) return Decision.Crash
        if (after.gameplaySec >= 60 && before != null && before.gameplaySec >= 60) {
            val windows = comparableWindows(before, after, baselineMinPeak)
            val excluded = windows?.excluded ?: emptyList()
            // Menu windows leaving fewer than 2 gameplay windows cannot be compared.
            if (windows != null && excluded.isNotEmpty() && windows.left < 2) {
                return Decision.Final("not_comparable", "menu_windows", windows.after, excluded)
            }
            // The trimmed session is reported only when something was excluded. Otherwise judged
            // stays null.
            val judged = windows?.after?.takeIf { excluded.isNotEmpty() }
            val v = verdict(before, judged ?: after, hung, baselineMinPeak)
            return Decision.Final(v.result, v.reason, judged, excluded)
        }
        // The third consecutive short or baseline-less session closes as not_comparable.
        return if (shortSessions + 1 >= 3) Decision.Final("not_comparable") else Decision.Short(shortSessions + 1)
    }

    /** What the engine does with a judged session. */
    sealed class Decision {
        data object TooShort : Decision()
        data class Short(val shortSessions: Int) : Decision()
        data class NoWindow(val starts: Int) : Decision()
        data object Crash : Decision()
        data class Final(
            val result: String,
            val reason: String? = null,
            val judged: Metrics? = null,
            val excludedWindows: List<Int> = emptyList(),
        ) : Decision()
    }

    /** The verdict's result alone. */
    fun compare(before: Metrics, after: Metrics, hung: Boolean, minPeak: Double? = null): String {
        return verdict(before, after, hung, minPeak).result
    }

    data class Verdict(val result: String, val reason: String)

    /** GPU-class verdict from the GPU work per frame; null when the class isn't GPU-bound or
     *  the work per frame is unknown on either side. */
    private fun workVerdict(
        before: Metrics,
        after: Metrics,
        ratio: Double?,
        worseStutter: Boolean,
        helpedStutter: Boolean,
        helpedThrottle: Boolean,
    ): Verdict? {
        if (before.cls !in GPU_CLASSES || ratio == null) return null
        val bw = before.workPerFrame()?.takeIf { it > 0.0 } ?: return null
        val aw = after.workPerFrame()?.takeIf { it > 0.0 } ?: return null
        val work = aw / bw
        val workNotUp = work <= 1.03 + 1e-9
        val workNotDown = work >= 0.97 - 1e-9
        if (worseStutter) return Verdict("worse", "stutter")
        /**
         * Work down 8% or more while fps stays within 2% is a gain. For example, work 10 → 9
         * (0.90) with ratio 0.99 helps.
         */
        if (work <= 0.92 + 1e-9 && ratio >= 0.98 - 1e-9) return Verdict("helped", "gpu_work")
        /**
         * The fps bars here are 1.05 and < 0.95, not the 1.08 and ≤ 0.95 used elsewhere. The fps
         * gain only counts if work per frame rose no more than 3%.
         */
        if (ratio >= 1.05 - 1e-9 && workNotUp) return Verdict("helped", "fps")
        if (ratio < 0.95 - 1e-9 && workNotDown) return Verdict("worse", "fps")
        if (helpedStutter) return Verdict("helped", "stutter")
        if (helpedThrottle) return Verdict("helped", "throttle")
        return Verdict("no_change", "none")
    }

    /** Thermal peak went down and the CPU or GPU max temperature dropped by 3 or more. */
    fun cooler(before: Metrics, after: Metrics): Boolean {
        fun dropped(b: Int?, a: Int?) = b != null && a != null && b - a >= 3
        val bp = before.thermalPeak
        val ap = after.thermalPeak
        return bp != null && ap != null && ap < bp
            && (dropped(before.cpuTempMax, after.cpuTempMax) || dropped(before.gpuTempMax, after.gpuTempMax))
    }

    fun verdict(before: Metrics, after: Metrics, hung: Boolean, minPeak: Double?): Verdict {
        val bf = before.steadyFps
        val af = after.steadyFps
        val ratio = if (bf != null && af != null && bf > 0 && af > 0) af / bf else null
        val helpedFps = ratio != null && ratio >= 1.08 - 1e-9
        val worseFps = ratio != null && ratio <= 0.95 + 1e-9
        val bs = before.stutterShare
        val asr = after.stutterShare
        // Both tests must pass: at least 0.5 points absolute and 30% relative. For example, 0.020
        // → 0.013 is 0.007 and 35%, so it helped.
        val helpedStutter = bs != null && asr != null && bs > 0 && bs - asr >= 0.005 - 1e-9
            && (bs - asr) / bs >= 0.3 - 1e-9
        // With a zero baseline share, the relative test is skipped and only the 0.005 absolute
        // rise is needed.
        val stutterRose = bs != null && asr != null && asr - bs >= 0.005 - 1e-9
            && (bs <= 0.0 || (asr - bs) / bs >= 0.3 - 1e-9)
        // A zero stutter share before means nothing when frames were already seconds apart.
        val p50 = before.frameTimeP50Ms
        // A zero stutter share before is discounted when the median frame took about 66.7 ms or
        // more (3 × p50 ≥ 200). Without p50, it is discounted when baseline fps was 5 or less.
        val invisibleStall = bs != null && bs <= 1e-9
            && (if (p50 != null) 3 * p50 >= 200.0 - 1e-9 else bf != null && bf <= 5.0 + 1e-9)
        val bigFpsGain = ratio != null && ratio >= 1.5 - 1e-9
        // A rise in stutter is ignored after a 1.5× fps gain. When fps helped, it counts only if
        // the after share is above 1%.
        val worseStutter = stutterRose && !invisibleStall && !bigFpsGain
            && (!helpedFps || asr == null || asr > 0.01 + 1e-9)
        val bt = before.throttleOnsetSec
        val at = after.throttleOnsetSec
        // Onset moved 180 s or more later. Or the baseline throttled, the after run didn't, and it
        // played at least 180 s past the baseline onset (bt 300 needs gameplay ≥ 480).
        val helpedThrottle = if (bt != null && at != null) at - bt >= 180
            else bt != null && after.gameplaySec >= bt + 180
        val worseThrottle = bt != null && at != null && bt - at >= 180
        // A hung session can only report improvements. Fps and stutter losses are not judged.
        if (hung) {
            if (helpedThrottle) return Verdict("helped", "throttle")
            if (helpedStutter) return Verdict("helped", "stutter")
            if (cooler(before, after)) return Verdict("helped", "temp")
            return Verdict("no_change", "none")
        }
        // GPU-class baselines with known work per frame are decided here. The min-peak branch
        // below is then never reached.
        workVerdict(before, after, ratio, worseStutter, helpedStutter, helpedThrottle)?.let { return it }
        if (!hung && minPeak != null && minPeak > 0.0 && bf != null && bf >= minPeak * 0.9 - 1e-9) {
            val bMin = gameplayWindows(before.fpsBy5Min).minOrNull()
            val aMin = gameplayWindows(after.fpsBy5Min).minOrNull()
            val helpedMin = if (bMin != null && aMin != null) {
                // A min-window rise under 3 fps helps only if it crosses 95% of the bar. With
                // minPeak 60 (bar 57), 55 → 57 helps.
                if (aMin - bMin < 3) {
                    val bar = minPeak * 0.95
                    bMin < bar && aMin >= bar - 1e-9
                } else {
                    true
                }
            } else {
                false
            }
            val worseMin = bMin != null && aMin != null && bMin - aMin >= 3
            val bGpu = median(gameplayWindows(before.gpuBy5Min))
            val aGpu = median(gameplayWindows(after.gpuBy5Min))
            val fpsHeld = af != null && af >= bf * 0.98 - 1e-9
            val helpedGpuLoad = bGpu != null && aGpu != null && fpsHeld && bGpu - aGpu >= 10.0 - 1e-9
            val bClock = median(gameplayWindows(before.gpuClockBy5Min))
            val aClock = median(gameplayWindows(after.gpuClockBy5Min))
            val helpedClock = bClock != null && aClock != null && bClock > 0.0 && fpsHeld
                && aClock >= bClock * 1.1 - 1e-9
            // Every "worse" check runs before any "helped" check, so a regression wins over a
            // gain.
            if (worseFps) return Verdict("worse", "fps")
            if (worseMin) return Verdict("worse", "min_window")
            if (worseStutter) return Verdict("worse", "stutter")
            if (worseThrottle) return Verdict("worse", "throttle")
            if (helpedFps) return Verdict("helped", "fps")
            if (helpedMin) return Verdict("helped", "min_window")
            if (helpedThrottle) return Verdict("helped", "throttle")
            if (helpedStutter) return Verdict("helped", "stutter")
            if (helpedGpuLoad) return Verdict("helped", "gpu_load")
            if (helpedClock) return Verdict("helped", "clock")
            return Verdict("no_change", "none")
        }
        if (worseFps && !hung) return Verdict("worse", "fps")
        if (worseStutter) return Verdict("worse", "stutter")
        if (helpedFps) return Verdict("helped", "fps")
        if (helpedStutter) return Verdict("helped", "stutter")
        if (helpedThrottle) return Verdict("helped", "throttle")
        return Verdict("no_change", "none")
    }

    // == resolution economics (R3) ==

    /** Relative drop in GPU work per frame over the relative drop in pixel count, clamped to
     *  -1..2 and rounded to three decimals. null when an input is missing or not positive, or
     *  the pixel count didn't change. */
    fun gpuWorkScaling(beforeWork: Double?, afterWork: Double?, beforePx: Long?, afterPx: Long?): Double? {
        val bw = beforeWork ?: return null
        val aw = afterWork ?: return null
        val bp = beforePx ?: return null
        val ap = afterPx ?: return null
        if (bw <= 0 || aw <= 0 || bp <= 0 || ap <= 0 || bp == ap) return null
        // Work 10 → 7 is a 0.3 drop. Pixels 1920x1080 → 1280x720 is a 0.556 drop, so the result is
        // 0.54. The value is negative when work rose, and above 1 when work falls faster than
        // pixels.
        val value = (bw - aw) / bw / ((bp - ap).toDouble() / bp.toDouble())
        if (value.isNaN() || value.isInfinite()) return null
        // Clamped first, then rounded to three decimals.
        return (value.coerceIn(-1.0, 2.0) * 1000).roundToLong() / 1000.0
    }

    /** The screenSize the apply records saw before the rung, paired with the one the rung's
     *  levers declare. Missing either end means no claim. */
    fun resolutionChange(rung: Rung, applyRecords: List<JSONObject>): Pair<String, String>? {
        // If several levers set screenSize, the last one wins.
        val declared = rung.levers.filterIsInstance<Lever.ContainerSet>()
            .flatMap { it.set }.lastOrNull { it.first == "screenSize" }?.second ?: return null
        // The last recorded pre-apply screenSize from container records is the starting size.
        val actual = applyRecords.filter { it.optString("type") == "container" }
            .flatMap { it.optJSONArray("before").objects() }
            .lastOrNull { it.optString("key") == "screenSize" }
            ?.let { it.optStringOrNull("value") } ?: return null
        return actual to declared
    }

    fun gpuWorkScaling(
        rung: Rung,
        applyRecords: List<JSONObject>,
        before: Metrics?,
        after: Metrics,
    ): Double? {
        // bs is the starting size and asn is the declared one.
        val (bs, asn) = resolutionChange(rung, applyRecords) ?: return null
        return gpuWorkScaling(before?.workPerFrame(), after.workPerFrame(), screenPixels(bs), screenPixels(asn))
    }

    /**
     * Two to five digits per side, with either x or X and optional spaces, such as " 1280 X 720 ".
     */
    private val SCREEN_SIZE = Regex("""^\s*([0-9]{2,5})\s*x\s*([0-9]{2,5})\s*$""", RegexOption.IGNORE_CASE)

    fun screenPixels(v: String?): Long? {
        val m = v?.let { SCREEN_SIZE.matchEntire(it) } ?: return null
        val px = m.groupValues[1].toLong() * m.groupValues[2].toLong()
        // At most 99999 × 99999, which fits in a Long. Zero sides such as "00x720" give null.
        return px.takeIf { it > 0 }
    }
}
