package app.jalmetra.optimize

import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Pure decision helpers for the optimize cards: the showing and offering gates, the help verdict, and the
 * answer-to-state mapping.
 */
object OptimizeCards {

    /** Every session class the judge reports. */
    val CLASSES: Set<String> = setOf("gpu", "thermal_gpu", "cpu_single", "cpu_multi", "memory", "present_locked", "sync_spin")

    /** Classes a card may be shown for: every class but `sync_spin`. */
    val CARD_CLASSES: Set<String> = CLASSES - "sync_spin"

    /** The profile suggested by default. */
    val SUGGESTED_PROFILE: OptimizeProfile = OptimizeProfile.BALANCED

    /** Sets [key] in the props' `perf_verdict` map; props stay as they are when there is no verdict map or [value] is null. */
    fun withVerdictField(props: Map<String, Any?>, key: String, value: Any?): Map<String, Any?> {
        val verdict = props["perf_verdict"] as? Map<*, *> ?: return props
        // A null value leaves the key as it was rather than removing it, so `withCard(props,
        // null)` changes nothing.
        if (value == null) return props
        val merged = buildMap<String, Any> {
            for ((k, v) in verdict) {
                // Rebuilding drops non-string keys and null values from the existing verdict.
                if (k is String && v != null) put(k, v)
            }
            put(key, value)
        }
        return props + ("perf_verdict" to merged)
    }

    /** The positive `fpsLimit` an fps-cap rung sets, or null. */
    fun capFps(json: JSONObject?): Int? {
        if (json == null) return null
        val rung = Rung.parse(json) ?: return null
        if (!rung.isFpsCap) return null
        val fps = rung.levers.filterIsInstance<Lever.ContainerSet>()
            .flatMap { it.set }
            .firstOrNull { it.first == "fpsLimit" }?.second?.trim()?.toIntOrNull()
        // A zero or negative limit is treated as no cap.
        return fps?.takeIf { it > 0 }
    }

    /**
     * The fps cap for a steady frame rate: the first of [CAP_VALUES] at or below three quarters of [steadyFps], else the
     * lowest. A steady rate already at or below the lowest cap gets none; an unknown one gets the lowest.
     */
    fun capValue(steadyFps: Double?): Int? {
        // A missing or non-positive rate still gets the lowest cap rather than none.
        if (steadyFps == null || steadyFps <= 0.0) return CAP_VALUES.last()
        // Capping at or above the current rate would not lower it, so no cap is offered.
        if (steadyFps <= CAP_VALUES.last()) return null
        // Worked numbers: a steady 60 fps gives 45 (≤ 45), 58 gives 40 (¾ is 43.5), and 50 gives
        // 30 (¾ is 37.5). The fallback to the lowest is reached only when even 30 is above ¾ of
        // the rate.
        return CAP_VALUES.firstOrNull { it <= steadyFps * 0.75 } ?: CAP_VALUES.last()
    }

    /** The cap ladder, descending: a reachable baseline answers with the first value at or below ¾ of it. */
    private val CAP_VALUES: List<Int> = listOf(45, 40, 30)

    /** Ladder states in which the ladder has nothing more to try. */
    private val ENDED: Set<LadderState> = setOf(LadderState.EXHAUSTED, LadderState.DONE, LadderState.WAITING)

    /** True when the card shows a gain: fps or stutter, or throttling that starts at least a minute later or not at all. */
    fun showsGain(card: OptimizeCard): Boolean {
        if (card.fpsGainPct != null || card.stutterDropPct != null) return true
        val before = card.before?.throttleOnsetSec ?: return false
        // Metrics with no onset mean the later run never throttled, which counts as a gain.
        // Without any metrics there is nothing to compare.
        val after = card.metrics?.throttleOnsetSec ?: return card.metrics != null
        // Worked numbers: an onset moving from 300 s to 360 s is a gain, and one moving to 359 s
        // is not.
        return after >= before + 60
    }

    /** The user's own reason holding back a card, or null when nothing the user did holds it. */
    fun userHold(state: OptimizeLocalState, session: Metrics?, nowMillis: Long, gameVersion: String?): String? = when {
        state.never -> "never"
        state.activeProfile != null -> "profile_active"
        state.card != null -> "card_waiting"
        state.noRule?.holds(nowMillis, gameVersion) == true -> "no_rule"
        nowMillis < state.capSnoozedUntil -> "cap_snoozed"
        state.suppression != null && nowMillis < state.suppression.untilMillis -> {
            // A "not now" lapses early only when the game has since run worse.
            val at = state.suppression.metrics
            // A hold saved without metrics, or a session without metrics, keeps the "not now" in
            // force until it expires.
            if (at == null || session == null || OptimizeJudge.compare(at, session, false) != "worse") "not_now" else null
        }
        else -> null
    }

    /** The first reason not to show a card for [session], or null when it may be shown. */
    fun firstCardBlock(
        state: OptimizeLocalState,
        session: Metrics,
        nowMillis: Long,
        gameVersion: String? = null,
        targetHz: Int = 0,
    ): String? = userHold(state, session, nowMillis, gameVersion) ?: when {
        // A null `confident` counts as not confident.
        session.confident != true -> "not_confident"
        session.gameplaySec < 300 -> "short"
        session.cls !in CARD_CLASSES -> "class"
        ranFine(session, targetHz) -> "ran_fine"
        else -> null
    }

    /** True when the session held its target without running hot and stuttered less than 2% of the time. */
    fun ranFine(session: Metrics, targetHz: Int): Boolean {
        if (!OptimizeTarget.holdsTarget(session, session.refreshHz, targetHz) || OptimizeTarget.hot(session, session.refreshHz, targetHz)) return false
        // A missing stutter share counts as no stutter.
        return (session.stutterShare ?: 0.0) < 0.02
    }

    /**
     * The offer a next-rung response makes: `cap` for an fps-cap rung that may ask first, `card` for a rung or an
     * entitlement requirement, `hold` when there is nothing or the ladder is exhausted, and `unverified` otherwise.
     */
    fun offerOf(resp: NextRungResponse?): Offer = when {
        resp == null -> Offer.UNVERIFIED
        resp.hasNothing || resp.status == "exhausted" -> Offer.HOLD
        // A `rung` status without a rung gives nothing to show, so it is treated as unverified.
        resp.status == "rung" && resp.rung == null -> Offer.UNVERIFIED
        // A null `askFirst` counts as asking; only an explicit false skips the question.
        resp.status == "rung" && resp.rung?.isFpsCap == true && resp.rung.askFirst != false -> Offer.CAP
        resp.status == "rung" || resp.status == "entitlement_required" -> Offer.CARD
        else -> Offer.UNVERIFIED
    }

    /** What a next-rung response offers the user. */
    enum class Offer { CARD, CAP, HOLD, UNVERIFIED }

    /** Declining the fps cap: snoozes it for a week and resumes a ladder paused on the cap question. */
    fun capDeclined(state: OptimizeLocalState, nowMillis: Long): OptimizeLocalState {
        // 604,800,000 ms is seven days, so the cap question stays quiet for a week from the
        // decline.
        val snoozed = state.copy(capSnoozedUntil = nowMillis + 604_800_000L)
        val name = snoozed.activeProfile ?: return snoozed
        val ladder = snoozed.ladder(name)
        if (ladder.state != LadderState.PAUSED || ladder.lastStatus != "cap_question") return snoozed
        return snoozed.withLadder(name, ladder.copy(state = LadderState.TRYING))
    }

    /**
     * Which path a pending fps-cap rung takes: applied when it is not to be asked first, ending the ladder when the user
     * said never, asked when the cap is not snoozed and has a value, else skipped.
     */
    fun unaskedCap(state: OptimizeLocalState, pending: Rung, nowMillis: Long): UnaskedCap = when {
        pending.askFirst == false -> UnaskedCap.APPLY
        state.never -> UnaskedCap.END
        nowMillis >= state.capSnoozedUntil && capFps(pending.raw) != null -> UnaskedCap.ASK
        else -> UnaskedCap.SKIP
    }

    /** How a pending fps-cap rung is handled. */
    enum class UnaskedCap { ASK, SKIP, END, APPLY }

    /** The skipped rungs to send with a rung request; a snoozed cap question counts as skipped while the snooze holds. */
    fun requestSkipped(state: OptimizeLocalState, ladder: ProfileLadder, nowMillis: Long): List<SkippedRung> {
        // With `capPreferred` set, or once the snooze has passed, the question is not reported as
        // skipped.
        val question = state.capQuestionRung?.takeIf { !state.capPreferred && nowMillis < state.capSnoozedUntil }
            ?: return ladder.skipped
        // Matches on both id and version so the same rung is never sent twice.
        if (ladder.skipped.any { it.rungId == question.rungId && it.version == question.version }) return ladder.skipped
        return ladder.skipped + question
    }

    /** The end card for a finished ladder: `exhausted` when any kept rung was applied, else `no_rule`. */
    fun endCard(ladder: ProfileLadder): String = if (ladder.kept.any { it.applied }) "exhausted" else "no_rule"

    /** The card that follows a `helped` or `no_change` card once the next rung request answers with [nextStatus]. */
    fun afterNextAnswer(card: OptimizeCard, nextStatus: String?): OptimizeCard? {
        // Other card kinds never lead to a follow-up card.
        if (card.kind != "helped" && card.kind != "no_change") return null
        return when (nextStatus) {
            "exhausted" -> card.copy(kind = "exhausted")
            "no_rule", "not_settings" -> if (card.nothingNext) null else card.copy(nothingNext = true)
            else -> null
        }
    }

    /** The `card` verdict field: `shown`, or `suppressed:` with the reason. */
    fun cardField(shown: Boolean, reason: String?): String = if (shown) "shown" else "suppressed:" + (reason ?: "none")

    /** The `card` verdict field before the session is judged; `pending` while a profile is active. */
    fun cardBeforeJudging(state: OptimizeLocalState, session: Metrics, nowMillis: Long): String {
        // While a profile is active, `userHold` would report `profile_active`. The result is
        // reported as `pending` instead.
        if (state.activeProfile != null) return "pending"
        // `targetHz` falls back to 0 here, so `ranFine` judges with no explicit target.
        val block = firstCardBlock(state, session, nowMillis)
        return cardField(block == null, block)
    }

    /** Sets the `card` field of the props' verdict. */
    fun withCard(props: Map<String, Any?>, card: String?): Map<String, Any?> = withVerdictField(props, "card", card)

    /** The action name sent to the server for a card button. */
    fun wireAction(action: String, cardKind: String?): String = when (action) {
        "membership" -> "accepted"
        "continue" -> "continue"
        "undo_all" -> "undo"
        "keep_changes" -> "happy"
        "optimize" -> if (cardKind == "first") "accepted" else "optimize"
        "cap", "stop", "undo", "happy", "never", "keep_going" -> action
        else -> "dismissed"
    }

    /** Whether to ask again after the ladder stopped on an entitlement requirement. */
    fun shouldAskAfterTrial(
        ladder: ProfileLadder,
        entitlement: Entitlement?,
        statusAtMillis: Long,
        trialUsed: Boolean,
        nowMillis: Long,
        accountChangedAtMillis: Long,
    ): Boolean {
        if (ladder.lastStatus != "entitlement_required") return true
        if (predatesAccountChange(statusAtMillis, accountChangedAtMillis)) return true
        // A user without entitlement is not asked again within a day of that answer.
        return !(entitlement?.state == "none" && !trialUsed && nowMillis - statusAtMillis < 86_400_000L)
    }

    /** Whether the fps-cap question would be shown for this judged [session], and the cap it would offer. */
    fun capQuestion(state: OptimizeLocalState, session: Metrics, targetHz: Int, nowMillis: Long, refreshHz: Double?): Int? {
        if (state.never || state.capPreferred || nowMillis < state.capSnoozedUntil) return null
        val profile = state.activeProfile
        val ladder = profile?.let { state.ladder(it) }
        if (ladder?.lastStatus == "entitlement_required") return null
        return capDecision(session.cls, session, ladder, profile, targetHz, refreshHz)
    }

    /**
     * The fps cap to offer for a hot session, or null. No cap is offered when one is already pending or kept, when the
     * target is at or below the cap, or unless the game runs below 45 fps, the ladder stopped helping, or the profile
     * is POWER.
     */
    fun capDecision(
        cls: String?,
        metrics: Metrics?,
        ladder: ProfileLadder?,
        profile: OptimizeProfile?,
        targetHz: Int,
        refreshHz: Double?,
    ): Int? {
        // Without metrics, only the session class can mark the session hot.
        val hot = if (metrics != null) OptimizeTarget.hot(metrics, refreshHz, targetHz) else cls == "thermal_gpu"
        if (!hot) return null
        if (ladder != null) {
            if (ladder.pending?.rung?.isFpsCap == true) return null
            if (ladder.kept.any { it.applied && capFps(it.rung) != null }) return null
        }
        val steadyFps = metrics?.steadyFps
        val cap = capValue(steadyFps) ?: return null
        // A target of 0 means no target. A target at or below the cap, such as 30 Hz against a cap
        // of 30, gains nothing from capping.
        if (targetHz in 1..cap) return null
        // Reaching here means the session is hot; one of these conditions must also hold for the
        // cap to be offered.
        val worthAsking = (steadyFps != null && steadyFps < 45.0) ||
            (ladder != null && (ladder.state in ENDED || ladder.noChangeStreak >= 2)) ||
            profile == OptimizeProfile.POWER
        return if (worthAsking) cap else null
    }

    /** A "not now" answer: holds cards back for a week from the card's metrics. */
    fun notNow(card: OptimizeCard, nowMillis: Long): CardSuppression = CardSuppression(nowMillis + 604_800_000L, card.metrics)

    /** The steady fps gain in percent from [before] to [after], when it is at least 5%. */
    fun fpsGainPct(before: Metrics?, after: Metrics): Int? {
        val from = before?.steadyFps ?: return null
        val to = after.steadyFps ?: return null
        // A zero base would divide by zero, and an unchanged or lower rate is no gain.
        if (from <= 0.0 || to <= from) return null
        // Worked numbers: 40 to 46 fps gives 15. 40 to 41.6 gives 4, which is below the threshold
        // and dropped.
        val pct = ((to / from - 1) * 100).roundToInt()
        return if (pct >= 5) pct else null
    }

    /** The stutter drop in percent from [before] to [after], when it is at least 5%. */
    fun stutterDropPct(before: Metrics?, after: Metrics): Int? {
        val from = before?.stutterShare ?: return null
        val to = after.stutterShare ?: return null
        if (from <= 0.0 || to >= from) return null
        // Worked numbers: a stutter share of 0.10 falling to 0.08 gives 20.
        val pct = ((from - to) / from * 100).roundToInt()
        return if (pct >= 5) pct else null
    }

    /**
     * The outcome a `helped` card names: the claimed one, else the profile's aim; an fps or stutter outcome without a
     * measured gain falls back to `stable`.
     */
    fun helpedOutcome(claim: String?, profile: OptimizeProfile, fpsGainPct: Int?, stutterDropPct: Int?): String {
        val outcome = when (claim) {
            "stutter", "cooler", "stable", "fps" -> claim
            else -> when (profile) {
                OptimizeProfile.PERFORMANCE, OptimizeProfile.POTATO -> "fps"
                OptimizeProfile.BALANCED, OptimizeProfile.QUALITY -> "stutter"
                OptimizeProfile.POWER, OptimizeProfile.OFF -> "stable"
            }
        }
        // The claimed outcome has no measured gain to back it. For example, a POTATO profile with
        // no fps gain reports `stable`.
        if ((outcome == "fps" && fpsGainPct == null) || (outcome == "stutter" && stutterDropPct == null)) return "stable"
        return outcome
    }
}
