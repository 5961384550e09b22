/*
 * Runs the optimization step that comes before a game launches, for one container. It first waits
 * briefly for any earlier next-rung request on the same store. Then, under the controller's shared
 * mutex, it reads the stored state, reconciles it, takes off rungs flagged for revert, re-verifies
 * kept rungs and may settle at baseline. If no rung is pending and asking is due, it uses a
 * prefetched rung or asks the server within what is left of the 10 s budget, and applies the
 * answer. The local functions ask, askSkippingRepeat and take share the `state`, `ladder` and
 * `status` variables of run, and the main path writes the merged state once at the end.
 */
package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Holds the container, context, app id and progress callback that run passes on to reconcile and
 * to OptimizeApplier.apply.
 */
class BeforeLaunchLambda(
    private val container: Container,
    private val context: Context,
    private val appId: String,
    private val onProgress: (Float, String) -> Unit,
) {
    private suspend fun askLostSession(
        context: Context,
        appId: String,
        store: OptimizeStore,
        container: Container,
    ) {
    }

    /**
     * The result is whatever the try or catch branch yields. Every exception except cancellation
     * is logged and swallowed, so the launch goes ahead whether or not optimization worked.
     */
    suspend fun run(scope: CoroutineScope): Any {
        // Telemetry is reset before any other step, so the telemetry calls later in this run start
        // from a reset state.
        OptimizeController.resetTelemetry()
        return try {
            val store = OptimizeStore(container.rootDir)
            val start = System.currentTimeMillis()
            // Earlier requests are looked up by the store directory's absolute path, so only a job
            // for this same container's store is waited on.
            val tailJob = OptimizeController.inflight[store.dir.absolutePath]
            // An earlier request that does not finish within 10 s is left running
            val stillAsking = tailJob?.let { job ->
                withTimeoutOrNull(10_000L) {
                    // withTimeoutOrNull yields null only on timeout, so stillAsking is true only
                    // when the job outlived 10 s. With no earlier job, the elvis makes it false.
                    job.join()
                } == null
            } ?: false
            // The 10 s budget is shared with the wait above. For example, a 3,000 ms wait leaves
            // 7,000 ms for the server; a full 10 s wait leaves about 0 or a slightly negative
            // value, and ask then gets a wait of 0.
            val budgetLeft = 10_000L - (System.currentTimeMillis() - start)

            // Every store read and write below happens under the shared mutex. `return@withLock`
            // leaves only this block, so the revision bump after it still runs on those early
            // exits.
            OptimizeController.mutex.withLock {
                var state = store.read()
                // Runs on the controller's own scope without being awaited, so it neither holds up
                // this launch nor is cancelled with the caller.
                OptimizeController.scope.launch {
                    askLostSession(context, appId, store, container)
                }

                val profile = state.activeProfile
                // reconcile returns the new state and a success flag. Both are used below: the
                // state is kept even when the flag is false.
                val (newState, ok) = OptimizeController.reconcile(
                    context, appId, container, store, state, profile, onProgress
                )
                // Compares with equals, so the store is rewritten below only when reconcile really
                // changed the content.
                val changed = newState != state
                state = newState

                // Without an active profile there is no ladder to work on. The state is written
                // only if reconcile changed it, and no telemetry is recorded.
                if (profile == null) {
                    if (changed) store.write(newState)
                    return@withLock
                }
                // Records "none" first. A later telemetry call in this block overwrites it with
                // "failed" or the final status.
                OptimizeController.telemetry(profile, null, "none")
                // When reconcile fails, the reconciled state is persisted and no rung is taken
                // off, verified or asked for.
                if (!ok) {
                    store.write(state)
                    OptimizeController.telemetry(profile, null, "failed")
                    return@withLock
                }
                // Applies held to the ladder for this profile, using the current time and the
                // current rules version.
                state = OptimizeLadders.held(
                    state, profile,
                    System.currentTimeMillis(), OptimizeController.appRulesVersion()
                )
                state = OptimizeController.judgeLostSession(
                    context, appId, container, state, profile
                )
                if (state.ladder(profile).pending?.revert != null) {
                    // A rung flagged for revert comes off before the game starts
                    val taken = OptimizeController.takeOffFlagged(
                        context, container, store, state, profile, "before launch"
                    )
                    // A null result means taking the flagged rung off failed. The state from
                    // before the attempt is saved and the launch goes ahead without asking.
                    if (taken == null) {
                        store.write(state)
                        OptimizeController.telemetry(profile, null, "failed")
                        return@withLock
                    }
                    state = taken
                }

                // From here on, `ladder` is a working copy that drifts away from
                // `state.ladder(profile)`. It is merged back only at the withLadder call near the
                // end of the block, or when doneAtBaseline replaces both.
                var ladder = state.ladder(profile)
                // reverifyKept returns an updated ladder plus outcome bodies. Each body is queued
                // into state so it can be reported later.
                val (reverified, outcomes) = OptimizeController.reverifyKept(appId, container, profile, ladder)
                ladder = reverified
                for (body in outcomes) {
                    state = OptimizeController.queued(state, body)
                }

                // Starts as "ok" when a rung is already pending. take changes it to "ok" or
                // "failed" when it applies a rung.
                var status = if (ladder.pending != null) "ok" else "none"
                val now = System.currentTimeMillis()
                // A prefetched rung is used at most once
                val prefetched = state.prefetched
                // The prefetched rung is cleared from state up front. Only the Deferred branch of
                // take puts it back, so any other outcome uses it up.
                state = state.copy(prefetched = null)

                // The baseline check runs only when no rung is pending, no cap is preferred and
                // asking is due. doneAtBaseline gets the state with the working ladder merged in.
                if (ladder.pending == null && !state.capPreferred &&
                    OptimizeController.wouldAsk(state, ladder, now)
                ) {
                    val baseline = ladder.baselineOverride ?: OptimizeController.baselineRun(container)
                    val fpsLimit = OptimizeController.userFpsLimit(container, ladder)
                    val done = OptimizeController.doneAtBaseline(
                        appId, state.withLadder(profile, ladder), profile,
                        baseline, OptimizeController.refreshHz(context), fpsLimit
                    )
                    // A non-null result replaces both state and ladder. That can make wouldAsk
                    // false in the check below, so no server request is made.
                    if (done != null) {
                        state = done
                        ladder = done.ladder(profile)
                    }
                }

                // wouldAsk is evaluated again because doneAtBaseline may have changed the ladder.
                if (ladder.pending == null && OptimizeController.wouldAsk(state, ladder, now)) {
                    // A stored baseline override wins over a fresh baseline run.
                    val baseline = ladder.baselineOverride ?: OptimizeController.baselineRun(container)
                    val key = OptimizeController.prefetchKey(container)
                    // A prefetched rung is used only when no cap is preferred and isUsable accepts
                    // it for the current time, profile, prefetch key, ladder and rules version. In
                    // every other case the server is asked.
                    val usable = if (prefetched != null && !state.capPreferred &&
                        prefetched.isUsable(now, profile, key, ladder, state.lastRulesVersion)
                    ) prefetched else null
                    // Only a rejection caused by stale rules is logged. Other reasons for
                    // rejecting the prefetched rung pass silently.
                    if (prefetched != null && usable == null && prefetched.staleRules(state.lastRulesVersion)) {
                        Timber.tag("Optimize").i(
                            "Optimize: dropping " + prefetched.rung.rungId + " v" + prefetched.rung.version +
                                ", fetched from rules " + (prefetched.rulesVersion ?: "unknown") +
                                ", server now " + (state.lastRulesVersion ?: "unknown") + "; asking the server"
                        )
                    }
                    // The deadline is absolute, so the first and any second ask share the same
                    // remaining budget instead of each getting a fresh one.
                    val deadline = System.currentTimeMillis() + budgetLeft
                    // Comes from the prefetched rung when it is used, otherwise from
                    // state.capPreferred. It is passed as skipCapQuestion to the first take only.
                    val capAsked = usable?.capAsked ?: state.capPreferred

                    // Builds the request from the current `state` and `ladder`. Because both are
                    // captured variables, a second call sees any changes the first take made.
                    suspend fun ask(): NextRungResult? {
                        val body = OptimizeController.nextRungBody(
                            context, appId, container, state, profile, ladder, baseline
                        )
                        // The same wait bounds both the API call and the await. For example, 2,500
                        // ms left gives waitMs 2500, and a passed deadline gives 0, where
                        // withTimeoutOrNull returns null at once.
                        val waitMs = (deadline - System.currentTimeMillis()).coerceAtLeast(0L)
                        val call = OptimizeApi.nextRung(body, waitMs)
                        val answer = withTimeoutOrNull(waitMs) {
                            call.await()
                        }
                        // A null answer here means the wait ran out, not that the server refused.
                        // The pending call, keys and kept rung ids are handed to keepLateAnswer.
                        if (answer == null) {
                            // Too late for this launch; the answer is kept for a later one
                            OptimizeController.keepLateAnswer(
                                appId, store, call, profile, key,
                                PrefetchedRung.keptIds(ladder),
                                state.cardAction, state.capPreferred
                            )
                        }
                        return answer
                    }

                    // Asks once more when the server offers a rung this ladder already went through
                    suspend fun askSkippingRepeat(): NextRungResult? {
                        // Only an Answered result with status "rung" whose rung the ladder already
                        // repeats counts as a repeat. Failures and other statuses are returned as
                        // they are.
                        val answer = ask()
                        val repeat = (answer as? NextRungResult.Answered)?.response
                            ?.takeIf { it.status == "rung" }
                            ?.rung
                            ?.takeIf { ladder.repeats(it) }
                        // Asks a second time only while the deadline has not passed. The second
                        // answer is returned even if it is also a repeat; take then catches it
                        // with ladder.repeats.
                        if (repeat != null && deadline > System.currentTimeMillis()) {
                            Timber.tag("Optimize").i(
                                "Optimize: skipping " + repeat.rungId + " v" + repeat.version + ": " +
                                    ladder.repeatReason(repeat)
                            )
                            return ask()
                        }
                        return answer
                    }

                    // Handles one answer; true means asking again for the next step is worthwhile
                    suspend fun take(
                        result: NextRungResult?,
                        prefetchedRung: PrefetchedRung?,
                        skipCapQuestion: Boolean,
                    ): Boolean {
                        // Null, Failed and SignedOut each end the step with false, so nothing is
                        // applied and no further ask is made. Only SignedOut also sends an event.
                        val response = when (result) {
                            null -> {
                                Timber.tag("Optimize").i("No next-rung answer within 10 s; launching with the kept changes")
                                return false
                            }
                            NextRungResult.Failed -> {
                                Timber.tag("Optimize").i("No next-rung answer; launching with the kept changes")
                                return false
                            }
                            NextRungResult.SignedOut -> {
                                Timber.tag("Optimize").i("Signed out; launching with the kept changes")
                                OptimizeController.event(appId, "signin_required", state, profile)
                                return false
                            }
                            is NextRungResult.Answered -> result.response
                        }
                        // Only a live answer updates entitlement and the rules version. The
                        // response built for a prefetched rung carries no entitlement data to take
                        // over.
                        if (prefetchedRung == null) {
                            OptimizeController.rememberEntitlement(response.entitlement)
                            OptimizeController.rememberRulesVersion(response.effectiveRulesVersion)
                            state = state.copy(
                                entitlement = response.entitlement ?: state.entitlement,
                                entitlementCheckedAt = System.currentTimeMillis(),
                                lastRulesVersion = response.effectiveRulesVersion ?: state.lastRulesVersion,
                            )
                        }
                        val lastStatus = ladder.lastStatus
                        val takenAt = System.currentTimeMillis()
                        // A cap rung is taken only when the status is "rung", the rung is an FPS
                        // cap and the cap question is not being skipped.
                        val capRung = response.rung?.takeIf {
                            response.status == "rung" && it.isFpsCap && !skipCapQuestion
                        }
                        val capChoice = if (capRung != null) {
                            OptimizeCards.unaskedCap(state, capRung, takenAt)
                        } else {
                            null
                        }
                        if (response.status != "rung") {
                            Timber.tag("Optimize").i(
                                "Optimize: next rung status " + response.status + " (message " +
                                    response.messageId + "); nothing applied"
                            )
                        }
                        // ASK pauses the ladder and puts up a cap card with the rung's FPS. The
                        // rung is recorded as capQuestionRung with reason "declined", and false
                        // stops further asking this launch.
                        if (capRung != null && capChoice == OptimizeCards.UnaskedCap.ASK) {
                            val fps = OptimizeCards.capFps(capRung.raw)
                            Timber.tag("Optimize").i(
                                "Optimize: the next step is the cap " + capRung.rungId + " at " + fps +
                                    " fps; asking first"
                            )
                            ladder = ladder.copy(state = LadderState.PAUSED, lastStatus = "cap_question")
                            val card = OptimizeCard(
                                "cap", takenAt, OptimizeController.gameName(appId), profile, baseline?.cls,
                                metrics = baseline, capFps = fps,
                            )
                            val asked = state.copy(
                                card = card,
                                capQuestionRung = SkippedRung(capRung.rungId, capRung.version, "declined"),
                            )
                            state = asked
                            OptimizeController.cardEvent(appId, "cap_asked", asked, card)
                            return false
                        }
                        // SKIP records the cap as declined and returns true, so the caller may ask
                        // again for the step after it while time remains.
                        if (capRung != null && capChoice == OptimizeCards.UnaskedCap.SKIP) {
                            Timber.tag("Optimize").i(
                                "Optimize: the cap " + capRung.rungId + " was not wanted; asking for the step after it"
                            )
                            ladder = ladder.copy(lastStatus = response.status)
                            state = state.copy(capQuestionRung = SkippedRung(capRung.rungId, capRung.version, "declined"))
                            return true
                        }
                        // The ending branch covers three cases: no rule, an exhausted status, or
                        // an END choice for a cap.
                        if (response.hasNothing || response.status == "exhausted" ||
                            capChoice == OptimizeCards.UnaskedCap.END
                        ) {
                            if (capRung != null) {
                                Timber.tag("Optimize").i(
                                    "Optimize: the cap " + capRung.rungId +
                                        " is offered and the game is set to never; the ladder ends here"
                                )
                            }
                            // quietEnd is used once: it hides this ending's card and is cleared,
                            // so the next ending shows a card again.
                            val quietEnd = ladder.quietEnd
                            if (quietEnd) {
                                ladder = ladder.copy(quietEnd = false)
                            }
                            // "no_rule" is chosen for a hasNothing response. Otherwise endCard
                            // decides from the ladder, and only the results "exhausted" and
                            // anything else are told apart below.
                            val end = if (response.hasNothing) "no_rule" else OptimizeCards.endCard(ladder)
                            // When the answer is exhausted but gives a retry time and no cap is
                            // involved, the ladder waits instead of ending.
                            if (end == "exhausted" && response.retryAfterSec != null && capRung == null) {
                                val hold = NoRuleHold.of(response, takenAt)
                                Timber.tag("Optimize").i("Optimize: exhausted for now; asking again after " + hold.untilMillis)
                                // The card shows only on the first exhausted answer in a row, so
                                // repeated launches during the wait do not show it again.
                                val showCard = !quietEnd && lastStatus != "exhausted"
                                ladder = ladder.copy(state = LadderState.WAITING, lastStatus = "exhausted")
                                val held = state.copy(noRule = hold)
                                state = held
                                if (showCard) {
                                    state = held.copy(
                                        card = OptimizeCard("exhausted", takenAt, OptimizeController.gameName(appId), profile)
                                    )
                                }
                                OptimizeController.event(
                                    appId, "exhausted", state, profile, baseline?.cls,
                                    if (showCard) "exhausted" else null
                                )
                                return false
                            }
                            // When the answer is exhausted with no retry time, or comes from an
                            // END cap choice, the ladder ends for good.
                            if (end == "exhausted") {
                                ladder = ladder.copy(state = LadderState.EXHAUSTED, lastStatus = "exhausted")
                                if (!quietEnd) {
                                    state = state.copy(
                                        card = OptimizeCard("exhausted", takenAt, OptimizeController.gameName(appId), profile)
                                    )
                                }
                                OptimizeController.event(
                                    appId, "exhausted", state, profile, baseline?.cls,
                                    if (!quietEnd) "exhausted" else null
                                )
                                return false
                            }
                            // A cap that ends the ladder holds for a fixed 604,800,000 ms (7 × 24
                            // × 3,600 × 1,000). Any other hold takes its timing from the response.
                            val hold = if (capRung != null) {
                                // One week
                                NoRuleHold(takenAt + 604_800_000L, response.effectiveRulesVersion, "exhausted")
                            } else {
                                NoRuleHold.of(response, takenAt)
                            }
                            Timber.tag("Optimize").i(
                                "Optimize: nothing to try (" + hold.status + "); not asking again before " +
                                    hold.untilMillis + " or new rules"
                            )
                            ladder = ladder.copy(state = LadderState.WAITING, lastStatus = hold.status)
                            state = state.copy(noRule = hold)
                            // The no-rule card shows only when the previous status was not already
                            // a nothing status and the end is not quiet, so it does not repeat.
                            if (lastStatus !in OptimizeController.NOTHING_STATUSES && !quietEnd) {
                                state = state.copy(
                                    card = OptimizeCard(
                                        "no_rule", takenAt, OptimizeController.gameName(appId), profile, baseline?.cls
                                    )
                                )
                            }
                            return false
                        }
                        // The entitlement card is shown only when the status changes to
                        // entitlement_required, not on every launch that repeats it.
                        if (response.status == "entitlement_required") {
                            ladder = ladder.copy(lastStatus = response.status)
                            if (lastStatus != response.status) {
                                state = state.copy(
                                    card = OptimizeCard("entitlement", takenAt, OptimizeController.gameName(appId), profile)
                                )
                            }
                            return false
                        }
                        // Any other non-rung status is recorded as lastStatus, and nothing is
                        // applied.
                        if (response.status != "rung") {
                            ladder = ladder.copy(lastStatus = response.status)
                            return false
                        }
                        ladder = ladder.copy(lastStatus = response.status, quietEnd = false)
                        val offered = response.rung
                        // A rung the ladder already went through is not applied.
                        val next = if (offered != null && !ladder.repeats(offered)) offered else null
                        if (offered != null && next == null) {
                            Timber.tag("Optimize").i(
                                "Optimize: skipping " + offered.rungId + " v" + offered.version + ": " +
                                    ladder.repeatReason(offered)
                            )
                            // A repeat is added to skipped only once per rungId and version pair.
                            // The list keeps only the newest 200 entries, and returning true lets
                            // the caller ask again.
                            if (ladder.skipped.none { it.rungId == offered.rungId && it.version == offered.version }) {
                                ladder = ladder.copy(
                                    skipped = (ladder.skipped + SkippedRung(offered.rungId, offered.version, "repeat"))
                                        .takeLast(200)
                                )
                            }
                            return true
                        }
                        // A "rung" status that comes without a rung ends the step.
                        if (next == null) return false

                        // Applies the rung's operations into this profile's own directory for that
                        // rung, reporting progress through the same callback.
                        val outcome = OptimizeApplier.apply(
                            context, container,
                            OptimizeController.roots(context, appId, container),
                            store.rungDir(profile, next.rungId),
                            next,
                            onProgress = onProgress,
                        )
                        when (outcome) {
                            is ApplyOutcome.Applied -> {
                                // Success makes the rung pending with the baseline it is measured
                                // against, and clears the baseline override so the next
                                // measurement starts fresh.
                                ladder = ladder.copy(
                                    pending = PendingRung(
                                        next, System.currentTimeMillis(), baseline, 0, outcome.levers,
                                        appliedOps = outcome.appliedOps,
                                        skippedOps = outcome.skippedOps,
                                        applyDetail = outcome.detail,
                                    ),
                                    baselineOverride = null,
                                )
                                status = "ok"
                                OptimizeController.event(
                                    appId, "apply_ok", state, profile, baseline?.cls, rungId = next.rungId
                                )
                                val types = next.levers.map { it.type }.distinct().joinToString(", ")
                                val skippedNote = if (outcome.skippedOps > 0) ", " + outcome.skippedOps + " ops skipped" else ""
                                Timber.tag("Optimize").i(
                                    "applied " + next.rungId + " v" + next.version + " order " + next.order +
                                        " (" + types + skippedNote + ")"
                                )
                            }
                            is ApplyOutcome.NoOp -> {
                                // The reason is "file_missing" when allFilesMissing says so,
                                // otherwise "no_op". Either way the rung is marked as tried and
                                // returning true asks for the next one.
                                val reason = if (OptimizeLadders.allFilesMissing(next, outcome.missingFiles)) "file_missing" else "no_op"
                                ladder = OptimizeController.triedWith(ladder, next.rungId, next.version, reason)
                                state = OptimizeController.queued(
                                    state,
                                    OptimizeController.outcomeBody(
                                        appId, profile, next.rungId, next.version, baseline, null, "no_op", 0, emptyList(),
                                        appliedOps = 0,
                                        skippedOps = outcome.skippedOps,
                                        missingFiles = outcome.missingFiles,
                                        apply = outcome.detail,
                                    )
                                )
                                Timber.tag("Optimize").i(
                                    "Optimize: " + next.rungId + " changed nothing (" + outcome.skippedOps +
                                        " ops at or below target or not in the file, " + outcome.missingFiles +
                                        " files not found), asking for the next step"
                                )
                                return true
                            }
                            is ApplyOutcome.Failed -> {
                                // A failed rung is marked as tried, so the ladder's repeat check
                                // can skip it later, and a failure outcome is queued for the
                                // server.
                                ladder = OptimizeController.triedWith(ladder, next.rungId, next.version, "apply_failed")
                                state = OptimizeController.queued(
                                    state,
                                    OptimizeController.outcomeBody(
                                        appId, profile, next.rungId, next.version, baseline, null, "apply_failed",
                                        outcome.leversOk, listOf(outcome.failedIndex.toString())
                                    )
                                )
                                status = "failed"
                                OptimizeController.event(
                                    appId, "apply_failed", state, profile, baseline?.cls, rungId = next.rungId
                                )
                                Timber.tag("Optimize").w("Applying " + next.rungId + " failed: " + outcome.reason)
                                // Only a failed prefetched rung leads to a live ask. A failed live
                                // rung ends the step, because that failure has already used the
                                // ask.
                                if (prefetchedRung != null) return true
                            }
                            is ApplyOutcome.Deferred -> {
                                // The prefetched rung stays for a later launch
                                if (prefetchedRung != null) {
                                    // Restores the prefetched rung that was cleared earlier, so a
                                    // deferred rung is not lost.
                                    state = state.copy(prefetched = prefetchedRung)
                                }
                                Timber.tag("Optimize").i("Not applying " + next.rungId + ": " + outcome.reason)
                            }
                        }
                        return false
                    }

                    // The prefetched rung goes first. A live request is made only when no earlier
                    // request is still running, and otherwise the result is null, which take
                    // treats as no answer.
                    val result = if (usable != null) {
                        Timber.tag("Optimize").i("Using the next rung fetched " + (now - usable.fetchedAt) / 60000 + " min ago")
                        NextRungResult.Answered(NextRungResponse("rung", null, usable.rung))
                    } else if (!stillAsking) {
                        askSkippingRepeat()
                    } else {
                        Timber.tag("Optimize").i("An earlier next-rung request is still running; its answer is kept for the next launch")
                        null
                    }
                    // take runs at most twice. The second call gets no prefetched rung, so a live
                    // answer updates entitlement and a Deferred outcome puts nothing back. Its
                    // return value is ignored.
                    if (take(result, usable, capAsked) && deadline > System.currentTimeMillis()) {
                        val capPreferred = state.capPreferred
                        take(askSkippingRepeat(), null, capPreferred)
                    }
                }

                // Merges the working ladder into state. The telemetry and single write that follow
                // reflect the final status.
                state = state.withLadder(profile, ladder)
                OptimizeController.telemetry(profile, ladder.pending, status)
                store.write(state)
            }
            // Bump the revision so observers pick up the new state
            OptimizeController.revision.value++
        } catch (e: CancellationException) {
            // Rethrown before the general catch because CancellationException is itself an
            // Exception. Swallowing it would break coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // A failure here can leave earlier writes in place, but the launch is not blocked.
            Timber.tag("Optimize").e(e, "Optimize before launch failed; launching unchanged")
        }
    }
}
