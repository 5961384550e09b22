package app.jalmetra.optimize

import app.jalmetra.optimize.OptimizeCards.Offer
import app.jalmetra.optimize.OptimizeLadders.Tap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OptimizeCardsTest {

    private val day = 86_400_000L

    @Test
    fun tapSwitchesOtherCardsAndContinuesOnlyAStoppedLadder() {
        val b = OptimizeProfile.BALANCED
        assertEquals(Tap.SWITCH, OptimizeLadders.tap(b, OptimizeProfile.POWER, OptimizeStatus.TuningNext))
        assertEquals(Tap.CONTINUE, OptimizeLadders.tap(b, b, OptimizeStatus.Done))
        assertEquals(Tap.NONE, OptimizeLadders.tap(b, b, OptimizeStatus.Exhausted))
        val rung = PendingRung(Rung.parse(JSONObject().put("rung_id", "r"))!!, 0L, null, 0, emptyList())
        assertEquals(listOf(false, true, true), listOf(ProfileLadder(), ProfileLadder(pending = rung),
            ProfileLadder(kept = listOf(rung.toKept(null)))).map { OptimizeLadders.hasRestorable(it) })
    }

    @Test
    fun userHoldOrderAndNotNowLapsesWhenTheGameRunsWorse() {
        val now = 1_000_000L
        val ran = Metrics(600, steadyFps = 60.0)
        val card = OptimizeCard("first", 0L, metrics = ran)
        val held = OptimizeLocalState(suppression = OptimizeCards.notNow(card, now))
        assertEquals("not_now", OptimizeCards.userHold(held, ran, now + 6 * day, null))
        assertNull(OptimizeCards.userHold(held, ran.copy(steadyFps = 50.0), now + day, null))
        assertNull(OptimizeCards.userHold(held, ran, now + 7 * day, null))
        assertEquals("card_waiting", OptimizeCards.userHold(held.copy(card = card), ran, now, null))
        // A newer rules version lifts the rule hold; the cap snooze still holds.
        val rule = held.copy(noRule = NoRuleHold(now * 2, "v1", "no_rule"), capSnoozedUntil = now * 2)
        assertEquals("no_rule", OptimizeCards.userHold(rule, ran, now, "v1"))
        assertEquals("cap_snoozed", OptimizeCards.userHold(rule, ran, now, "v2"))
    }

    @Test
    fun offerOfNextRungResponses() {
        fun offer(status: String, rung: JSONObject? = null) =
            OptimizeCards.offerOf(NextRungResponse.parse(JSONObject().put("status", status).putOpt("rung", rung)))
        val cap = JSONObject().put("rung_id", "cap").put("is_fps_cap", true)
        assertEquals(Offer.HOLD, offer("exhausted", cap))
        assertEquals(Offer.UNVERIFIED, offer("rung"))
        assertEquals(Offer.CAP, offer("rung", cap))
        assertEquals(Offer.CARD, offer("rung", JSONObject(cap.toString()).put("ask_first", false)))
    }

    @Test
    fun trialQuestionIsNotRepeatedWithinADayUnlessTheAccountChanged() {
        val stopped = ProfileLadder(lastStatus = "entitlement_required")
        val none = Entitlement.fromJson(JSONObject().put("state", "none"))
        val at = 10 * day
        assertFalse(OptimizeCards.shouldAskAfterTrial(stopped, none, at, false, at + day - 1, 0L))
        assertTrue(OptimizeCards.shouldAskAfterTrial(stopped, none, at, false, at + day, 0L))
        assertTrue(OptimizeCards.shouldAskAfterTrial(stopped, none, at, false, at + 1, at + 1))
    }
}
