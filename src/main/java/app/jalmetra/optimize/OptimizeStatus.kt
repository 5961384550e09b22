package app.jalmetra.optimize

import app.jalmetra.R

/** The ladder status the UI renders, computed from the local state by [of] rather than stored. */
sealed class OptimizeStatus {
    /** No active ladder. */
    data object Off : OptimizeStatus()

    /** No active ladder, and the user chose never to optimize. */
    data object Never : OptimizeStatus()

    /** The ladder exists but is still idle. */
    data object NotStarted : OptimizeStatus()

    /** A rung is pending and short sessions have been recorded for it. */
    data object Measuring : OptimizeStatus()

    /** A rung is pending with this change. */
    data class Trying(val change: OptimizeChange?) : OptimizeStatus()

    /** The ladder is waiting (state=WAITING). */
    data object Waiting : OptimizeStatus()

    /** The last tried rung failed to apply (state=TRYING, tried.last.result=apply_failed). */
    data object RetryNext : OptimizeStatus()

    /** The ladder is trying and nothing is pending. */
    data object TuningNext : OptimizeStatus()

    /** The ladder is paused (state=PAUSED). */
    data object Paused : OptimizeStatus()

    /** The ladder is done (state=DONE). */
    data object Done : OptimizeStatus()

    /** Any other ladder state. */
    data object Exhausted : OptimizeStatus()

    /** The last collection reported entitlement_required (state=TRYING), and that check
     * does not predate an account change. */
    data object TrialUsed : OptimizeStatus()

    companion object {
        /** Account plans shown as unlimited when the entitlement carries no tier. */
        private val UNLIMITED_ACCOUNT_PLANS = setOf("pro", "patron")

        /**
         * The ladder status in one pure function. Precedence:
         *  1. no active ladder -> Never if the user opted out, else Off.
         *  2. a pending rung without a revert -> Measuring once it has short sessions, else Trying.
         *  3. state=TRYING with last status entitlement_required, unless the entitlement check
         *     predates the last account change -> TrialUsed.
         *  4. state=IDLE -> NotStarted.
         *  5. state=TRYING and the latest tried rung failed to apply -> RetryNext.
         *  6. state=TRYING -> TuningNext; PAUSED -> Paused; DONE -> Done; WAITING -> Waiting;
         *     anything else -> Exhausted.
         */
        fun of(state: OptimizeLocalState, nowSeconds: Long = 0L): OptimizeStatus {
            // An active ladder outranks the opt-out, so never only matters once no ladder is
            // active.
            val active = state.active ?: return if (state.never) Never else Off
            // A pending rung that carries a revert counts as no pending rung and falls through to
            // the state checks.
            val pending = active.pending?.takeIf { it.revert == null }
            if (pending != null) {
                // Any recorded short session switches Trying to Measuring. The change may be null,
                // which Trying accepts.
                return if (pending.shortSessions > 0) Measuring else Trying(OptimizeChange.of(pending.rung))
            }
            // This check runs before the IDLE and apply_failed checks, so entitlement_required on
            // a TRYING ladder outranks a failed last rung.
            if (active.state == LadderState.TRYING &&
                active.lastStatus == "entitlement_required" &&
                !predatesAccountChange(state.entitlementCheckedAt, nowSeconds)
            ) {
                return TrialUsed
            }
            if (active.state == LadderState.IDLE) return NotStarted
            // Only the latest tried rung counts; an earlier apply_failed followed by another
            // result gives TuningNext.
            if (active.state == LadderState.TRYING && active.tried.lastOrNull()?.result == "apply_failed") {
                return RetryNext
            }
            if (active.state == LadderState.TRYING) return TuningNext
            if (active.state == LadderState.PAUSED) return Paused
            if (active.state == LadderState.DONE) return Done
            if (active.state == LadderState.WAITING) return Waiting
            // Catches every LadderState not matched above.
            return Exhausted
        }

        /**
         * The entitlement line for display. Not entitled -> Offer; an unlimited plan ->
         * Unlimited; a monthly plan -> Monthly (used shown as the full quota once the limit
         * is reached). An unlimited account without a tier -> Unlimited only for a plan in
         * [UNLIMITED_ACCOUNT_PLANS], otherwise no line. Limit reached -> Exhausted. Otherwise
         * state "none" without a tier, or used >= quota -> Exhausted, else Trial(used/quota).
         */
        fun entitlementLine(
            entitlement: Entitlement?,
            limitReached: Boolean,
            entitled: Boolean,
            unlimitedAccount: Boolean,
            plan: String?,
        ): EntitlementLine? = when {
            // Order matters: not entitled gives Offer even when the entitlement says UNLIMITED or
            // MONTHLY.
            !entitled -> EntitlementLine.Offer(entitlement.limitOrDefault())
            entitlement?.plan == Entitlement.Plan.UNLIMITED -> EntitlementLine.Unlimited
            // Used is clamped to the quota, e.g. used 7 of quota 5 shows 5/5. Once the limit is
            // reached it shows 5/5 whatever used says.
            entitlement != null && entitlement.plan == Entitlement.Plan.MONTHLY -> EntitlementLine.Monthly(
                used = if (limitReached) entitlement.quota else minOf(entitlement.used, entitlement.quota),
                limit = entitlement.quota,
                resetsAt = entitlement.periodResetsAt,
            )
            // Reached only by non-monthly, non-unlimited entitlements. A tiered entitlement on an
            // unlimited account skips this and goes through the trial checks. A plan outside the
            // set yields no line at all.
            unlimitedAccount && entitlement?.tier == null ->
                if (plan in UNLIMITED_ACCOUNT_PLANS) EntitlementLine.Unlimited else null
            // Runs before the null check, so a reached limit shows Exhausted even without an
            // entitlement.
            limitReached -> EntitlementLine.Exhausted(entitlement.limitOrDefault())
            entitlement == null -> null
            // State "none" without a tier is Exhausted even when used < quota.
            entitlement.state == "none" && entitlement.tier == null ->
                EntitlementLine.Exhausted(entitlement.quota)
            // Trial therefore only has used < quota, e.g. 2 of 5 gives Trial(2, 5) and 5 of 5
            // gives Exhausted(5).
            entitlement.used >= entitlement.quota -> EntitlementLine.Exhausted(entitlement.quota)
            else -> EntitlementLine.Trial(entitlement.used, entitlement.quota)
        }

        /** The plan pill's text for an entitlement line. */
        fun entitlementPill(line: EntitlementLine): PlanText = when (line) {
            // Unlimited carries no count, so the quantity is null.
            EntitlementLine.Unlimited -> PlanText(R.string.optimize_plan_unlimited, null, listOf(PlanName.PRO))
            is EntitlementLine.Offer -> PlanText(R.string.optimize_plan_signed_out)
            is EntitlementLine.Trial -> PlanText(
                R.plurals.optimize_trial_progress, line.limit, listOf(line.used, line.limit),
            )
            // An exhausted trial shows the full limit as used.
            is EntitlementLine.Exhausted -> PlanText(
                R.plurals.optimize_trial_progress, line.limit, listOf(line.limit, line.limit),
            )
            is EntitlementLine.Monthly -> if (line.resetsAt != null) {
                PlanText(R.plurals.optimize_plan_monthly_resets, line.limit, listOf(line.used, line.limit), line.resetsAt)
            } else {
                PlanText(R.plurals.optimize_plan_monthly, line.limit, listOf(line.used, line.limit))
            }
        }

        /** Whether the upsell card shows: for offers, exhausted trials and used-up monthly plans. */
        fun showsUpsell(line: EntitlementLine?): Boolean =
            line is EntitlementLine.Offer ||
                line is EntitlementLine.Exhausted ||
                (line is EntitlementLine.Monthly && line.usedUp)

        /** The upsell card's subtitle, or null when there is nothing to sell. */
        fun upsellSubtitle(line: EntitlementLine?): PlanText? = when (line) {
            is EntitlementLine.Offer -> PlanText(R.plurals.optimize_trial_offer, line.limit, listOf(line.limit))
            is EntitlementLine.Exhausted -> PlanText(R.plurals.optimize_upsell_free_used, line.limit, listOf(line.limit))
            is EntitlementLine.Monthly -> if (line.usedUp) {
                // Only a used-up month gets a subtitle. The reset time picks the variant that
                // names it.
                if (line.resetsAt != null) {
                    PlanText(
                        R.plurals.optimize_upsell_monthly_used_resets,
                        line.limit, listOf(line.limit), line.resetsAt,
                    )
                } else {
                    PlanText(R.plurals.optimize_upsell_monthly_used, line.limit, listOf(line.limit))
                }
            } else {
                null
            }
            else -> null
        }

        /** The monthly game count named in the upsell plan line; 3 without a monthly line. */
        fun upsellMonthlyGames(line: EntitlementLine?): Int =
            (line as? EntitlementLine.Monthly)?.limit ?: 3

        /** The upsell's plan line, naming the basic plan's monthly games and the pro plan. */
        fun upsellPlanLine(line: EntitlementLine?): PlanText {
            // n is passed as the quantity and between the plan names, e.g. no monthly line gives
            // (BASIC, 3, PRO).
            val n = upsellMonthlyGames(line)
            return PlanText(R.plurals.optimize_upsell_plan_line, n, listOf(PlanName.BASIC, n, PlanName.PRO))
        }

        /** Whether the status sentence shows; hidden for TuningNext and Paused when it would
         * only repeat the pill's word. */
        fun showsSentence(status: OptimizeStatus): Boolean =
            when (status) {
                // Compared against pillRes rather than hard-coded, so the sentence returns if the
                // pill's word for this status changes. With the mapping below, both cases hide it.
                TuningNext -> R.string.optimize_pill_tuning != pillRes(status)
                Paused -> R.string.optimize_status_paused != pillRes(status)
                else -> true
            }

        /** The pill's string resource for a status; null for Off and Never. */
        fun pillRes(status: OptimizeStatus, line: EntitlementLine? = null): Int? = when (status) {
            Measuring -> R.string.optimize_pill_measuring
            // Idle, retrying, trying a rung and tuning the next share one pill.
            NotStarted, TuningNext, RetryNext, is Trying -> R.string.optimize_pill_tuning
            Paused -> R.string.optimize_status_paused
            // Exhausted shares the done pill.
            Done, Exhausted -> R.string.optimize_pill_done
            // No pill for these two.
            Off, Never -> null
            Waiting -> R.string.optimize_pill_waiting
            // A monthly plan used up its month; anything else used up its trial.
            TrialUsed -> when (line) {
                is EntitlementLine.Monthly -> R.string.optimize_pill_month_used
                else -> R.string.optimize_pill_trial_used
            }
        }

        /** The profile to suggest: POWER once a non-power ladder is done on a paid official
         * account, otherwise the stamped profile or the first card's profile, never OFF. */
        fun suggestedProfile(
            state: OptimizeLocalState,
            stampedProfile: OptimizeProfile?,
            paidOfficial: Boolean,
        ): OptimizeProfile? {
            // POWER is suggested only when the ladder's computed status is Done and the current
            // profile isn't POWER already.
            if (state.activeProfile != null && state.activeProfile != OptimizeProfile.POWER && paidOfficial
                && of(state) == Done
            ) {
                return OptimizeProfile.POWER
            }
            // The card's profile is used only for a card of kind "first", and a stamped profile
            // wins over it.
            val suggested = state.card?.takeIf { it.kind == "first" }?.profile
            // OFF is dropped after choosing, so a stamped OFF yields null even when the card names
            // a profile.
            return (stampedProfile ?: suggested)
                ?.takeIf { it != OptimizeProfile.OFF }
        }

        /** The number of kept rungs that were applied. */
        fun keptCount(state: OptimizeLocalState): Int =
            state.active?.kept?.count { it.applied } ?: 0

        /** The fps cap of the last applied kept rung that carries one, or null. */
        fun heldCapFps(state: OptimizeLocalState): Int? =
            state.active?.kept
                ?.lastOrNull { it.applied && OptimizeCards.capFps(it.rung) != null }
                ?.let { OptimizeCards.capFps(it.rung) }
    }

}
