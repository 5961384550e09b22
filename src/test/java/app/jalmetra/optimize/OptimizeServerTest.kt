package app.jalmetra.optimize

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptimizeServerTest {

    private val p = OptimizeProfile.BALANCED
    private val raw = JSONObject().put("rung_id", "r1")
    private val base = Metrics(600, steadyFps = 40.0)
    private val tried = listOf(TriedRung("r1", "", "worse"))

    private fun apply(l: ProfileLadder, result: String, card: OptimizeCard? = null) = OptimizeServer.applyJudgement(
        OptimizeLocalState(activeProfile = p, profiles = mapOf(p to l), card = card), p, "r1", ServerJudgement(result, null, null, null), base)

    @Test
    fun serverVerdictOverridesTheClientsCall() {
        val flagged = PendingRung(Rung.parse(raw)!!, 1L, base, 0, emptyList(), revert = "worse")
        val kept = apply(ProfileLadder(pending = flagged, tried = tried), "helped").ladder(p)
        assertEquals(listOf("r1"), kept.kept.map { it.rungId })
        assertNull(kept.pending)
        assertEquals("helped", kept.tried.single().result)
        assertEquals("no_change", apply(ProfileLadder(pending = flagged, tried = tried), "no_change").ladder(p).pending!!.revert)
        // A rung still on trial is left to its own judging; a crash flag stays.
        val onTrial = flagged.copy(revert = null)
        assertEquals(onTrial, apply(ProfileLadder(pending = onTrial, tried = tried), "worse").ladder(p).pending)
        assertEquals("crash", apply(ProfileLadder(pending = flagged.copy(revert = "crash"), tried = tried), "helped").ladder(p).pending!!.revert)
        // Reverting the last kept rung reopens a finished ladder with the rung pending again.
        val last = KeptRung("r1", "", 1, emptyList(), 5L, emptyList(), null, rung = raw, before = base)
        val reopened = apply(ProfileLadder(LadderState.DONE, kept = listOf(last), tried = tried), "worse").ladder(p)
        assertEquals(LadderState.TRYING to emptyList<KeptRung>(), reopened.state to reopened.kept)
        assertEquals("worse" to base, reopened.pending!!.revert to reopened.pending!!.baseline)
    }

    @Test
    fun keptRungRevertedLaterReopensOnTheBaselineItHadBefore() {
        val before = Metrics(900, steadyFps = 30.0)
        val flagged = PendingRung(Rung.parse(raw)!!, 1L, before, 0, emptyList(), revert = "worse")
        val kept = apply(ProfileLadder(pending = flagged, tried = tried), "helped")
        assertEquals(base to before, kept.ladder(p).kept.single().let { it.baseline to it.before })
        assertEquals(before, OptimizeLadders.baselineAfterRestore(kept.ladder(p)))

        val reopened = OptimizeServer.applyJudgement(kept, p, "r1", ServerJudgement("worse", null, null, null), null).ladder(p)
        assertEquals(before, reopened.pending!!.baseline)
    }

    @Test
    fun afterCardFollowsTheVerdict() {
        val card = OptimizeCard("helped", 0L, rungId = "r1", outcome = "stutter", fpsGainPct = 12)
        val worse = apply(ProfileLadder(tried = tried), "worse", card).card!!
        assertEquals(listOf("worse", "stutter", null), listOf(worse.kind, worse.outcome, worse.fpsGainPct))
        // Kept on the server's word: a stutter claim without a measured drop reads stable.
        val helped = apply(ProfileLadder(tried = tried), "not_comparable", card.copy(kind = "no_change")).card!!
        assertEquals(listOf("helped", "stable", 12), listOf(helped.kind, helped.outcome, helped.fpsGainPct))
    }
}
