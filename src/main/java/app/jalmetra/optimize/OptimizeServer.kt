package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Pure helpers for the server-driven Optimize flow - everything the client decides off the
 * verdicts the server returns, with no Android, storage or network dependencies.
 */
object OptimizeServer {

    // ---- which stops end in a question ------------------------------------------------------

    /** Classifier reasons that block a verdict. */
    private val VERDICT_BLOCKS = setOf("not_confident", "short", "class")

    /** Classifier reasons that still ask at exit once the session ran long enough. */
    private val ASKED_BLOCKS = setOf("not_confident", "class")

    /** Reasons that still ask at exit when the session ran thermally throttled. */
    private val THROTTLED_ASKED_BLOCKS = ASKED_BLOCKS + "ran_fine"

    /**
     * not_comparable is kept like helped, so an unmeasurable rung is never reverted on that result
     * alone.
     */
    private val KEEP = setOf("helped", "not_comparable")
    private val REVERT = setOf("worse", "no_change")
    private val AFTER_CARDS = setOf("helped", "no_change", "worse", "done")

    /** A session counts as throttled once throttling set in and at least 60 s were played. */
    fun throttledSession(session: Metrics): Boolean =
        session.throttleOnsetSec != null && session.gameplaySec >= 60

    /**
     * May this stop end in a card? [block] null always asks; otherwise the stop only asks when
     * [throttleOnset] is null and either a throttled session hit one of the throttled reasons,
     * or an asked reason ran at least 60 s with a class other than the fallback.
     */
    fun asksAtExit(
        block: String?,
        gameplaySec: Int,
        throttleOnset: String?,
        cls: String?,
        fallbackCls: String?,
        throttled: Boolean,
    ): Boolean = when {
        // A stop with no block always asks, even when throttling set in.
        block == null -> true
        // Any recorded throttle onset suppresses the question for every block reason that gets
        // this far.
        throttleOnset != null -> false
        // Throttled reasons skip the 60 s and class checks below, so ran_fine asks here and
        // nowhere else.
        throttled && block in THROTTLED_ASKED_BLOCKS -> true
        block !in ASKED_BLOCKS -> false
        gameplaySec < 60 -> false
        // A null fallback compares against "unknown", so a stop classed "unknown" never asks.
        cls == (fallbackCls ?: "unknown") -> false
        else -> true
    }

    /**
     * The card a FIRST launch should show, or the reason to suppress it. Without a usable server
     * verdict the local decision stands; a verdict that names show_card overrides it, adjusting
     * the card's kind, profile, class and cap.
     */
    fun firstDecision(
        block: String?,
        card: OptimizeCard,
        verdict: ServerVerdict?,
        capFpsOverride: Int?,
    ): FirstDecision {
        val local = if (block != null) FirstDecision(card = null, block = block) else FirstDecision(card = card, block = null)
        // no_samples means the server had nothing to judge, so the local decision stands even if
        // show_card is set.
        if (verdict?.blockReason == "no_samples") return local
        val show = verdict?.showCard ?: return local
        // A refusal without a reason is reported as "server".
        if (!show) return FirstDecision(card = null, block = verdict.blockReason ?: "server")
        val cls = verdict.cls ?: card.cls
        // The server's class must itself be a card class, or the card is dropped.
        if (cls !in OptimizeCards.CARD_CLASSES) return FirstDecision(card = null, block = "class")

        val profile = verdict.suggestedProfile ?: card.profile
        val freshCap = capFpsOverride ?: card.capFps
        // A "cap" card needs a cap value, so it falls back to "first" when neither the override
        // nor the card has one.
        val kind = when (verdict.cardKind) {
            "cap" -> if (freshCap != null) "cap" else "first"
            "first" -> "first"
            else -> card.kind
        }
        return FirstDecision(
            card = card.copy(
                kind = kind,
                profile = profile,
                cls = verdict.cls ?: card.cls,
                capFps = if (kind == "cap") freshCap else card.capFps,
            ),
            block = null,
        )
    }

    /** The after-card kind the server named, or one derived from the result when it named none. */
    fun afterCardKind(judgement: ServerJudgement): String =
        judgement.afterCardKind?.takeIf { it in AFTER_CARDS }
            ?: when (judgement.result) {
                "helped", "not_comparable" -> "helped"
                "no_change" -> "no_change"
                else -> "worse"
            }

    // ---- folding a verdict into the local ladder --------------------------------------------

    /**
     * Set the judged rung's result and resolve auto-revert from the SERVER's call. A kept pending
     * rung graduates to kept together with the post-apply measurement (or its baseline); a
     * reverted one is marked for revert, and a reverted last kept rung goes back to pending.
     */
    fun applyJudgement(
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        rungId: String,
        judgement: ServerJudgement,
        metrics: Metrics?,
    ): OptimizeLocalState {
        // Crash handling stays out of this fold, and an attempt already marked crash is not
        // overwritten below.
        if (judgement.result == "crash") return state // crashes are not folded here
        val ladder = state.ladder(profile)
        val attempts = ladder.tried.toMutableList()
        // The latest attempt of the rung is judged when it was tried more than once.
        val index = attempts.indexOfLast { it.rungId == rungId }
        if (index < 0) return state
        if (attempts[index].result == "crash") return state

        attempts[index] = attempts[index].copy(
            result = judgement.result,
            reason = judgement.reason,
        )
        var updated = ladder.copy(tried = attempts)

        val pending = updated.pending
        val kept = updated.kept.lastOrNull()
        when {
            // Results outside KEEP and REVERT leave the pending rung as it was.
            pending != null && pending.rung.rungId == rungId && pending.revert != null && pending.revert != "crash" -> {
                when (judgement.result) {
                    in KEEP -> updated = updated.copy(
                        kept = updated.kept + pending.toKept(
                            metrics ?: pending.baseline,
                        ),
                        pending = null,
                    )
                    in REVERT -> updated = updated.copy(pending = pending.copy(revert = judgement.result))
                }
            }
            // Reverting the last kept rung turns it back into a pending rung with zero sessions
            // and reopens a DONE ladder. If the rung no longer parses, it stays kept.
            pending == null && kept != null && kept.rungId == rungId && judgement.result in REVERT -> {
                val rung = Rung.parse(kept.rung)
                if (rung != null) {
                    updated = updated.copy(
                        state = if (updated.state == LadderState.DONE) LadderState.TRYING else updated.state,
                        kept = updated.kept.dropLast(1),
                        pending = PendingRung(
                            rung = rung,
                            appliedAt = kept.appliedAt,
                            baseline = kept.before,
                            shortSessions = 0,
                            levers = kept.levers,
                            revert = judgement.result,
                        ),
                    )
                }
            }
        }

        var next = state.withLadder(profile, updated)
        // "What changed" keeps up with what the server decided about those levers.
        val card = state.card
        // Only an after-card for this rung follows the verdict, and a crash card is left alone.
        if (card != null && card.rungId == rungId && card.kind in AFTER_CARDS && card.outcome != "crash") {
            val kind = afterCardKind(judgement)
            next = next.copy(
                card = card.copy(
                    kind = kind,
                    outcome = if (kind == "helped") {
                        OptimizeCards.helpedOutcome(card.outcome, profile, card.fpsGainPct, card.stutterDropPct)
                    } else {
                        card.outcome
                    },
                    fpsGainPct = if (kind == "helped") card.fpsGainPct else null,
                    stutterDropPct = if (kind == "helped") card.stutterDropPct else null,
                    serverDeltas = judgement.deltas ?: card.serverDeltas,
                ),
            )
        }
        return next
    }

    /** Put the non-negative fps limit and user fps cap into [outcome] when they are set. */
    fun putLimits(outcome: JSONObject, fpsLimit: Int?, userFpsCap: Int?): JSONObject {
        // Negative values are stored as 0, so a limit of -5 becomes 0.
        fpsLimit?.let { outcome.put("fps_limit", it.coerceAtLeast(0)) }
        userFpsCap?.let { outcome.put("user_fps_cap", it.coerceAtLeast(0)) }
        return outcome
    }

    /** The AFTER measurement parsed back out of a stored report. */
    fun afterOf(report: JSONObject): Metrics? = Metrics.fromJson(report.optJSONObject("after"))

    data class FirstDecision(val card: OptimizeCard?, val block: String?)
}
