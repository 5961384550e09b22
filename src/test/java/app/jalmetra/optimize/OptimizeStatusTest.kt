package app.jalmetra.optimize

import app.jalmetra.R
import app.jalmetra.optimize.EntitlementLine.Exhausted
import app.jalmetra.optimize.EntitlementLine.Monthly
import app.jalmetra.optimize.EntitlementLine.Trial
import app.jalmetra.optimize.OptimizeStatus.Companion.entitlementPill
import app.jalmetra.optimize.OptimizeStatus.Companion.showsUpsell
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OptimizeStatusTest {

    private fun ent(vararg kv: Pair<String, Any?>) =
        Entitlement.fromJson(JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } })

    private fun line(e: Entitlement?, reached: Boolean = false, entitled: Boolean = true, unlimited: Boolean = false) =
        OptimizeStatus.entitlementLine(e, reached, entitled, unlimited, "pro")

    @Test
    fun statusFollowsTheActiveLadder() {
        val p = OptimizeProfile.BALANCED
        fun of(l: ProfileLadder, checkedAt: Long = 0L) =
            OptimizeStatus.of(OptimizeLocalState(activeProfile = p, profiles = mapOf(p to l), entitlementCheckedAt = checkedAt), 40L)
        assertEquals(OptimizeStatus.Never, OptimizeStatus.of(OptimizeLocalState(never = true)))
        val pending = PendingRung(Rung.parse(JSONObject().put("rung_id", "r").put("is_fps_cap", true))!!, 0L, null, 0, emptyList())
        assertEquals(OptimizeStatus.Trying(OptimizeChange.FPS_HOLD), of(ProfileLadder(LadderState.TRYING, pending = pending)))
        assertEquals(OptimizeStatus.Measuring, of(ProfileLadder(LadderState.TRYING, pending = pending.copy(shortSessions = 1))))
        // A rung flagged for revert no longer counts as pending.
        val flagged = ProfileLadder(LadderState.TRYING, pending = pending.copy(revert = "worse"), tried = listOf(TriedRung("r", "", "apply_failed")))
        assertEquals(OptimizeStatus.RetryNext, of(flagged))
        // The trial stop holds until the account changes after it.
        assertEquals(OptimizeStatus.TrialUsed, of(flagged.copy(lastStatus = "entitlement_required"), checkedAt = 50L))
        assertEquals(OptimizeStatus.RetryNext, of(flagged.copy(lastStatus = "entitlement_required"), checkedAt = 30L))
    }

    @Test
    fun freeTrialPastItsLimitIsExhaustedNotUnlimited() {
        val used = ent("tier" to "free", "trial_games_used" to 5, "trial_games_limit" to 5)!!
        assertEquals(Entitlement.Plan.FREE, used.plan)
        assertEquals(Exhausted(5), line(used))
        assertEquals(Exhausted(5), line(used, unlimited = true))
        assertEquals(Trial(2, 5), line(ent("state" to "trial", "trial_games_used" to 2, "trial_games_limit" to 5)))
        assertEquals(Exhausted(3), line(null, reached = true))
        assertEquals(Exhausted(5), line(ent("state" to "none", "trial_games_limit" to 5)))
        assertEquals(EntitlementLine.Offer(3), line(ent("tier" to "pro"), entitled = false))
        assertEquals(EntitlementLine.Unlimited, line(null, unlimited = true))
        val month = ent("state" to "member", "games_used" to 7, "games_quota" to 5, "period_resets_at" to 1_700_000_000)
        assertEquals(Monthly(5, 5, 1_700_000_000_000L), line(month))
        assertEquals(Monthly(5, 5, null), line(ent("tier" to "basic", "games_used" to 1, "games_quota" to 5), reached = true))
    }

    @Test
    fun pillAndUpsellTexts() {
        assertEquals(PlanText(R.plurals.optimize_trial_progress, 5, listOf(5, 5)), entitlementPill(Exhausted(5)))
        assertEquals(PlanText(R.plurals.optimize_plan_monthly_resets, 5, listOf(1, 5), 9L), entitlementPill(Monthly(1, 5, 9L)))
        assertTrue(showsUpsell(Exhausted(5)))
        assertTrue(showsUpsell(Monthly(5, 5, null)))
        assertFalse(showsUpsell(Monthly(4, 5, null)))
    }
}
