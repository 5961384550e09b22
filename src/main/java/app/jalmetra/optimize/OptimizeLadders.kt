package app.jalmetra.optimize

// Pure ladder state transitions.
internal object OptimizeLadders {
    // Something can be restored only while a rung is pending or kept.
    fun hasRestorable(ladder: ProfileLadder?): Boolean =
        ladder != null && (ladder.pending != null || ladder.kept.isNotEmpty())

    // Only a paused or finished ladder can be continued.
    fun canContinue(status: OptimizeStatus?): Boolean =
        status == OptimizeStatus.Paused || status == OptimizeStatus.Done

    enum class Tap { SWITCH, CONTINUE, NONE }

    // What a card tap does: another card switches, the active card continues
    // when its ladder can, otherwise nothing happens.
    fun tap(active: OptimizeProfile, tapped: OptimizeProfile, status: OptimizeStatus?): Tap =
        when {
            // A different card always switches, whatever the status.
            tapped != active -> Tap.SWITCH
            canContinue(status) -> Tap.CONTINUE
            else -> Tap.NONE
        }

    /**
     * WAITING counts as ended, so a quiet-rule hold can also get the file recheck.
     */
    private val ENDED = setOf(LadderState.EXHAUSTED, LadderState.WAITING)

    // True when the rung has engine-file levers, the count reaches their
    // number, and the rung has no registry lever.
    fun allFilesMissing(rung: Rung, missingFiles: Int): Boolean {
        val engine = rung.levers.count { it is Lever.EngineFile }
        // Example: two engine levers and two or more missing files pass this check; one missing
        // file does not.
        if (engine == 0 || missingFiles < engine) return false
        return rung.levers.none { it is Lever.Registry }
    }

    // An ended ladder that recorded a missing file gets one more try, once
    // enough time has passed and nothing is pending; the quiet-rule hold is
    // cleared and the ladder is marked as rechecked.
    fun recheckMissingFiles(
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        playedSec: Int,
    ): OptimizeLocalState? {
        val ladder = state.ladder(profile)
        // filesRechecked limits this to one recheck per ladder until restarted resets it; under 60
        // played seconds nothing changes.
        val resumable = ladder.state in ENDED && !ladder.filesRechecked &&
            ladder.pending == null && playedSec >= 60
        // Any file_missing entry still in the capped tried list counts, however old.
        val sawMissing = ladder.tried.any { it.result == "file_missing" }
        return if (resumable && sawMissing) {
            // Clearing noRule here keeps held from sending the retried ladder straight back to
            // WAITING.
            state.copy(noRule = null).withLadder(
                profile,
                ladder.copy(state = LadderState.TRYING, filesRechecked = true),
            )
        } else null
    }

    // Picking a resumable ladder starts trying again with a fresh no-change streak.
    fun picked(ladder: ProfileLadder): ProfileLadder =
        if (ladder.state in RESUMABLE) ladder.copy(state = LadderState.TRYING, noChangeStreak = 0) else ladder

    /**
     * EXHAUSTED, WAITING and TRYING are not here, so picked returns those ladders unchanged.
     */
    private val RESUMABLE = setOf(LadderState.IDLE, LadderState.PAUSED, LadderState.DONE)

    // A long enough measurement becomes the baseline override only before any
    // rung is pending or kept.
    fun accepted(ladder: ProfileLadder, metrics: Metrics?): ProfileLadder =
        if (metrics != null && metrics.gameplaySec >= 60 &&
            ladder.pending == null && ladder.kept.isEmpty()
        ) ladder.copy(baselineOverride = metrics) else ladder

    // The baseline after a keep: the judged run when the rung helped,
    // otherwise the rung's own baseline, else the profile's override.
    fun baselineAfterKeep(
        result: String,
        pending: PendingRung,
        judged: Metrics,
        baselineOverride: Metrics?,
    ): Metrics? = if (result == "helped") judged
    else pending.baseline ?: baselineOverride

    // Records the judged rung as tried; a rung that helped or could not be
    // compared is kept, any other stays pending with its result.
    fun afterJudged(
        ladder: ProfileLadder,
        pending: PendingRung,
        result: String,
        deviceKey: String?,
        judged: Metrics,
    ): ProfileLadder {
        val rung = pending.rung
        val accept = result == "helped" || result == "not_comparable"
        var next = ladder.copy(
            tried = (ladder.tried + TriedRung(rung.rungId, rung.version, result, deviceKey)).takeLast(200),
        )
        next = if (accept) {
            next.copy(
                kept = next.kept + pending.toKept(judged),
                pending = null,
                baselineOverride = baselineAfterKeep(result, pending, judged, ladder.baselineOverride),
            )
        } else {
            // A rejected rung is not cleared; it stays pending with its verdict attached.
            next.copy(pending = pending.copy(revert = result))
        }
        // The streak builds on the ladder passed in, so a keep or a stay-pending does not affect
        // the count.
        return next.copy(
            // Consecutive no_change verdicts are counted; any other result
            // resets the streak.
            noChangeStreak = if (result == "no_change") ladder.noChangeStreak + 1 else 0,
        )
    }

    // Undoing the pending trial of the given rung: drop it, record the undo
    // and go back to its baseline.
    fun undoneOnTrial(ladder: ProfileLadder, rungId: String?): ProfileLadder? {
        // A pending rung that already has a revert, or whose id differs, is not undone; null tells
        // the caller nothing changed.
        val pending = ladder.pending?.takeIf { it.revert == null && it.rung.rungId == rungId } ?: return null
        return ladder.copy(
            pending = null,
            state = LadderState.TRYING,
            noChangeStreak = 0,
            baselineOverride = pending.baseline ?: ladder.baselineOverride,
            tried = (ladder.tried + TriedRung(pending.rung.rungId, pending.rung.version, "undo"))
                .takeLast(200),
        )
    }

    // The profile's whole-ladder restore point: the first kept rung's saved
    // before, else the pending rung's baseline, else the override.
    fun baselineAfterRestore(ladder: ProfileLadder): Metrics? =
        ladder.kept.firstOrNull()?.before ?: ladder.pending?.baseline ?: ladder.baselineOverride

    // Restarts every ladder: the given profile moves to nextState with the
    // given baseline, the others go idle; only crash results stay tried.
    fun restarted(
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        nextState: LadderState,
        baseline: Metrics?,
    ): OptimizeLocalState {
        // The given profile is added to the map first, so its ladder is restarted even when the
        // map has no entry for it yet.
        val profiles = (state.profiles + (profile to state.ladder(profile))).mapValues { (key, ladder) ->
            ladder.copy(
                state = if (key == profile) nextState else LadderState.IDLE,
                tried = ladder.tried.filter { it.result == "crash" },
                noChangeStreak = 0,
                baselineOverride = if (key == profile) baseline else null,
                filesRechecked = false,
            )
        }
        // activeProfile is cleared, so resumed leaves the state unchanged until a profile is
        // active again.
        return state.copy(profiles = profiles, activeProfile = null, noRule = null)
    }

    // Resumes the active profile's ladder and records the continue action.
    fun resumed(state: OptimizeLocalState): OptimizeLocalState {
        // Without an active profile, the continue action is not recorded either.
        val profile = state.activeProfile ?: return state
        return state.copy(cardAction = "continue")
            .withLadder(profile, state.ladder(profile).copy(state = LadderState.TRYING, noChangeStreak = 0))
    }

    // Whether a trying ladder with no unjudged pending rung would show the
    // after-trial question.
    fun wouldAsk(
        state: OptimizeLocalState,
        ladder: ProfileLadder,
        sessionOngoing: Boolean,
        sessionSec: Long,
        profileSec: Long,
    ): Boolean = ladder.state == LadderState.TRYING &&
        (ladder.pending == null || ladder.pending.revert != null) &&
        OptimizeCards.shouldAskAfterTrial(ladder, state.entitlement, state.entitlementCheckedAt, sessionOngoing, sessionSec, profileSec)

    // While the quiet rule holds, a trying ladder with no unjudged pending
    // rung waits; once it no longer holds, a waiting ladder tries again and
    // the rule is cleared.
    fun held(state: OptimizeLocalState, profile: OptimizeProfile, now: Long, key: String?): OptimizeLocalState {
        val ladder = state.ladder(profile)
        // A missing rule counts as not holding.
        val holding = state.noRule?.holds(now, key) == true
        // Branches are checked in order, so a holding rule never reaches the clearing branches.
        return when {
            holding && ladder.state == LadderState.TRYING && (ladder.pending == null || ladder.pending.revert != null) ->
                state.withLadder(profile, ladder.copy(state = LadderState.WAITING))
            !holding && ladder.state == LadderState.WAITING ->
                state.copy(noRule = null)
                    .withLadder(profile, ladder.copy(state = LadderState.TRYING, noChangeStreak = 0))
            // An expired rule is dropped even when this ladder was never waiting.
            !holding && state.noRule != null ->
                state.copy(noRule = null)
            else -> state
        }
    }
}
