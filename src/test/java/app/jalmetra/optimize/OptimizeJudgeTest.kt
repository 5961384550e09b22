package app.jalmetra.optimize

import app.jalmetra.optimize.OptimizeJudge.Decision
import app.jalmetra.optimize.OptimizeJudge.Lost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class OptimizeJudgeTest {

    // A stored run row; a main window class means the window opened.
    private fun run(sec: Int, fps: Double? = null, exit: String = "user_exit", window: Boolean = true) = JSONObject()
        .put("session_length", sec).putOpt("avg_fps", fps).put("exit_reason", exit)
        .putOpt("main_window_class", if (window) "W" else null)

    private fun judge(after: JSONObject, before: Metrics?, short: Int = 0, failed: Int = 0) =
        OptimizeJudge.judge(Metrics.fromRun(after), before, false, short, null, failed)

    @Test
    fun clearWinKeptRegressionRevertedShortSessionNotJudged() {
        val before = OptimizeJudge.baselineOf(sequenceOf(run(30, 90.0), run(600, 40.0), run(900, 50.0)))!!
        val pending = PendingRung(Rung.parse(JSONObject().put("rung_id", "r1"))!!, 1L, before, 0, emptyList())
        val ladder = ProfileLadder(LadderState.TRYING, pending = pending)
        val win = judge(run(600, 48.0), before) as Decision.Final
        assertEquals("helped", win.result)
        assertEquals(listOf("r1"), OptimizeLadders.afterJudged(ladder, pending, win.result, null, before).kept.map { it.rungId })
        val loss = judge(run(600, 36.0), before) as Decision.Final
        assertEquals("worse", OptimizeLadders.afterJudged(ladder, pending, loss.result, null, before).pending!!.revert)
        assertEquals(Decision.TooShort, judge(run(45, 90.0), before))
    }

    @Test
    fun failedStartsCrashesShortSessionsAndLostSessions() {
        val before = Metrics.fromRun(run(600, 40.0))
        assertEquals(Decision.NoWindow(1), judge(run(0, window = false), before))
        assertEquals(Decision.Final("crash", "no_window"), judge(run(0, window = false), before, failed = 1))
        // An early guest exit is a crash, unless it repeats the baseline's own crash.
        val early = run(90, 40.0, exit = "guest_terminated").put("crash_fingerprint_hash", "h1")
        assertEquals(Decision.Crash, judge(early, before))
        assertEquals(Decision.Final("no_change", "none"), judge(early, Metrics.fromRun(early)))
        assertEquals(Decision.Final("not_comparable"), judge(run(600, 40.0), null, short = 2))
        assertEquals(Lost.Again(1), OptimizeJudge.lostSession(0, null, "mod"))
        assertEquals("app_killed", (OptimizeJudge.lostSession(1, null, "mod") as Lost.Crash).after.exitReason)
        assertEquals(Lost.Again(0), OptimizeJudge.lostSession(1, before, null))
    }

    @Test
    fun regressionOutranksGainHungReportsOnlyGainsBigGainForgivesStutter() {
        fun m(fps: Double, w: List<Int> = emptyList(), stutter: Double? = null, throttle: Int? = null) =
            Metrics(600, steadyFps = fps, fpsBy5Min = w, stutterShare = stutter, throttleOnsetSec = throttle)
        fun v(b: Metrics, a: Metrics, hung: Boolean = false, peak: Double? = null) = OptimizeJudge.verdict(b, a, hung, peak).reason
        assertEquals("min_window", v(m(60.0, listOf(30, 60, 60)), m(66.0, listOf(30, 66, 57)), peak = 60.0))
        assertEquals("none", v(m(60.0), m(40.0), hung = true))
        assertEquals("throttle", v(m(60.0, throttle = 300), m(60.0), hung = true))
        assertEquals("stutter", v(m(20.0, stutter = 0.01), m(22.0, stutter = 0.03)))
        assertEquals("fps", v(m(20.0, stutter = 0.01), m(31.0, stutter = 0.03)))
    }

    @Test
    fun menuWindowsAreDroppedFromGpuBoundComparisons() {
        val before = Metrics(600, steadyFps = 60.0, cls = "gpu", gpuBy5Min = listOf(50, 80, 80, 80))
        fun judge(gpu: List<Int>, fps: List<Int>) = OptimizeJudge.judge(Metrics.fromRun(run(1200, 60.0)
            .put("fps_by_5min", JSONArray(fps)).put("perf_by_5min", JSONArray(gpu.map { JSONObject().put("gpu_avg", it) }))),
            before, false, 0, 60.0, 0) as Decision.Final
        val menu = judge(listOf(40, 20, 85, 20), listOf(30, 60, 60, 60))
        assertEquals(Triple("not_comparable", "menu_windows", listOf(1, 3)), Triple(menu.result, menu.reason, menu.excludedWindows))
        val one = judge(listOf(40, 20, 85, 85), listOf(30, 60, 58, 62))
        assertEquals(listOf(30, 58, 62) to 60.0, one.judged!!.fpsBy5Min to one.judged!!.steadyFps)
    }
}
