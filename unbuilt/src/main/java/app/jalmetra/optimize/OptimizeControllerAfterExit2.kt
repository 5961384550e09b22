/*
 * Judges the session that just ended against the optimize state persisted under the container's
 * root directory. All reads and writes of that state happen inside one hold of the shared
 * controller mutex. With no active profile, it decides whether to show a first or cap card. With
 * an active profile, it judges the pending rung, then settles the ladder, rechecks the cap card
 * and applies any hold. Work that must not run under the lock is captured in local variables and
 * run after it: the first offer, the card request, the revision bump, the launched tail and the
 * prefetch callback.
 */
package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.powercontrol.metrics.SessionPerfSampler
import com.caltania.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

/**
 * Settle the run that just ended and answer its stop. The store is read
 * and written under [OptimizeController.mutex]; a first offer and the
 * follow-up work run after the unlock. Returns the card field for the
 * exit, or null when judging fails.
 */
internal class OptimizeControllerAfterExit(
    private val container: Container,
    private val props: Map<String, Any>,
    private val context: Context?,
    private val appId: String,
) {

    /**
     * Success returns the card field for the exit path that ran. Any non-cancellation exception is
     * logged and yields null, and store writes made before the failure stay on disk.
     */
    suspend operator fun invoke(): String? {
        try {
            val store = OptimizeStore(container.rootDir)
            // Template id of the rung this session actually ran, read from the run's props; a
            // trial is judged only when it equals the pending rung's id.
            val ourOutcome = (props["optimize_state"] as? Map<*, *>)
                ?.get("template_id") as? String
            val metrics = Metrics.fromRun(JSONObject(props))
            // Refresh rate comes only from a context, so it is null when the controller runs
            // without one.
            val refresh = context?.let(OptimizeController::refreshHz)
            val sessionLimit = OptimizeController.fpsLimit(container)
            // These four values are filled inside the lock and used only after it is released, so
            // the lock covers nothing but store access and state building.
            var cardField: String? = null
            var picard: OptimizeController.CardRequest? = null
            var firstOffer: OptimizeController.FirstOffer? = null
            var afterLock: (() -> Unit)? = null
            OptimizeController.mutex.withLock {
                var state = store.read()
                val nowMs = System.currentTimeMillis()
                val box = state.activeProfile
                // The card as it was before this exit, to tell a new one apart.
                val startCard = state.card
                // Ladder of the active profile, or null with no profile; the user FPS limit below
                // is computed against the ladder as it was before judging.
                val trialing = box?.let(state::ladder)
                val maxFps = OptimizeController.userFpsLimit(container, trialing)
                if (box == null) {
                    // No profile: the first-exit path.
                    val rules = OptimizeController.appRulesVersion()
                    val offering = OptimizeCards.firstCardBlock(
                        state, metrics, nowMs, rules, sessionLimit,
                    )
                    // The flag passed is whether no blocking offering came back; a null offering
                    // means the first card is not blocked.
                    cardField = OptimizeCards.cardField(offering == null, offering)
                    val held = OptimizeCards.userHold(
                        state, metrics, nowMs, rules,
                    )
                    val throttledAnswer = OptimizeServer.throttledSession(
                        metrics,
                    )
                    // A blocked card is still asked at exit when the
                    // server says so, and only with a context.
                    val asked = offering == null ||
                        (context != null &&
                            OptimizeServer.asksAtExit(
                                offering, metrics.gameplaySec, held,
                                state.exitAskedRulesVersion,
                                rules, throttledAnswer,
                            ))
                    // The rules version is recorded only when a blocked card was asked anyway;
                    // "unknown" stands in for a null version. Later exits pass the stored value
                    // back to asksAtExit as exitAskedRulesVersion.
                    if (asked && offering != null) {
                        state = state.copy(
                            exitAskedRulesVersion = rules ?: "unknown",
                        )
                        store.write(state)
                    }
                    if (asked) {
                        // The first card always proposes the fixed suggested profile, whatever
                        // state holds.
                        val sevenSeen = OptimizeCards.SUGGESTED_PROFILE
                        // A non-null cap question turns the card into a "cap" card; otherwise it
                        // is a "first" card.
                        val cap = OptimizeCards.capQuestion(
                            state, metrics, sessionLimit, nowMs, refresh,
                        )
                        val card = OptimizeCard(
                            kind = if (cap != null) "cap" else "first",
                            sessionId = nowMs,
                            gameName = OptimizeController.gameName(appId),
                            profileId = sevenSeen,
                            cls = metrics.cls,
                            metrics = metrics,
                            question = cap,
                        )
                        // With a context, the state is not changed here. The card, the next-rung
                        // body and the offering are bundled, and offerFirst stores them after the
                        // lock.
                        if (context != null) {
                            // The offer itself is made after the unlock.
                            val body = OptimizeController.nextRungBody(
                                context.applicationContext, appId,
                                container, state,
                                sevenSeen,
                                state.ladder(sevenSeen), metrics,
                                true,
                                SessionPerfSampler.seriesFor(metrics.gameplaySec),
                            )
                            firstOffer = OptimizeController.FirstOffer(card, body, offering)
                        } else {
                            // No context: the card is offered right away.
                            val offered = card.copy(offered = true)
                            state = state.copy(
                                card = offered,
                                cardAnswer = null,
                            )
                            store.write(state)
                            // Only cap cards emit the cap_asked event; first cards stored on this
                            // path emit none.
                            if (offered.kind == "cap") {
                                OptimizeController.cardEvent(
                                    appId, "cap_asked", state, offered,
                                )
                            }
                        }
                    }
                } else {
                    // A profile is active, so this exit may judge its pending trial.
                    val ladder = state.ladder(box)
                    var pending = ladder.pending
                    // The span ran the trial's own rung.
                    if (pending != null && pending.revert == null &&
                        ourOutcome == pending.rung.rungId
                    ) {
                        // Seeing the trial's own rung run clears the stray counters, which are
                        // kept only for sessions that ran something else.
                        pending = pending.copy(
                            strayAt = null,
                            strayRuns = 0,
                        )
                    }
                    // The same test as above, now against the copy with stray counters cleared. A
                    // reverting trial, or a session that ran another rung, skips judging and goes
                    // straight to the settling steps.
                    if (pending != null && pending.revert == null &&
                        ourOutcome == pending.rung.rungId
                    ) {
                        // An FPS-cap rung is judged against the user's limit for the trialing
                        // ladder; other rungs use the session's own limit.
                        val limitFps = if (pending.rung.isFpsCap) {
                            maxFps
                        } else {
                            sessionLimit
                        }
                        val targetFps = OptimizeTarget.fpsTarget(
                            refresh, limitFps,
                        )
                        // The window with no step comes from recent runs, newest first. When none
                        // is found, the baseline's windowSeen is used, and it may still be null.
                        val missingWindow = OptimizeJudge
                            .windowWithoutStep(
                                OptimizeController.runsNewestFirst(
                                    container))
                            ?: pending.baseline?.windowSeen
                        val judgment = OptimizeJudge.judge(
                            metrics,
                            pending.baseline, pending.rung.isFpsCap,
                            pending.shortSessions,
                            targetFps, pending.noWindowStarts,
                            missingWindow,
                        )
                        // Every decision returns a replacement state; only Crash and Final end the
                        // trial through finish.
                        state = when (judgment) {
                            OptimizeJudge.Decision.TooShort -> {
                                Timber.tag("Optimize").i(
                                    "Optimize: ${metrics.gameplaySec} s of " +
                                        "gameplay is too short to judge " +
                                        "${pending.rung.rungId}; it stays " +
                                        "on trial",
                                )
                                // A short span stays on trial, and
                                // the card says so.
                                val shortCard = OptimizeCard(
                                    "short", nowMs,
                                    OptimizeController.gameName(appId),
                                    box,
                                    rungId = pending.rung.rungId,
                                    metrics = metrics,
                                )
                                // The pending copy kept here has its stray counters reset, so a
                                // too-short span still clears strays while staying on trial.
                                state.withLadder(
                                    box, ladder.copy(pending = pending),
                                ).copy(card = shortCard)
                            }
                            is OptimizeJudge.Decision.NoWindow -> {
                                Timber.tag("Optimize").i(
                                    "Optimize: the game never showed its " +
                                        "window with " +
                                        "${pending.rung.rungId} on trial " +
                                        "(${judgment.starts} in a row); no " +
                                        "result yet",
                                )
                                // The consecutive count from the judge replaces the stored one,
                                // e.g. a third start without a window stores 3.
                                val parked = ladder.copy(
                                    pending = pending.copy(
                                        noWindowStarts = judgment.starts,
                                    ),
                                )
                                val parkedState = state.withLadder(box, parked)
                                // The outcome is queued as not comparable with result "no_window"
                                // and an empty list, and the trial stays pending.
                                OptimizeController.queued(
                                    parkedState,
                                    OptimizeController.outcomeBody(
                                        appId, box,
                                        pending.rung.rungId,
                                        pending.rung.version,
                                        pending.baseline, metrics,
                                        "not_comparable",
                                        pending.levers.size,
                                        emptyList(),
                                        result = "no_window",
                                    ),
                                )
                            }
                            is OptimizeJudge.Decision.Short -> {
                                // Only the short-session count advances; noWindowStarts returns to
                                // 0 because the window was seen this time.
                                val keep = pending.copy(
                                    shortSessions =
                                        judgment.shortSessions,
                                    noWindowStarts = 0,
                                )
                                state.withLadder(
                                    box, ladder.copy(pending = keep),
                                )
                            }
                            is OptimizeJudge.Decision.Crash -> {
                                // A freeze is logged only for context; the Crash decision already
                                // holds, and the rung is finished as "crash" either way.
                                if (OptimizeJudge.frozen(metrics)) {
                                    Timber.tag("Optimize").w(
                                        "Optimize: the game froze on " +
                                            "${pending.rung.rungId} (" +
                                            "${metrics.framesStoppedSec} " +
                                            "s without a frame); treating " +
                                            "it as a crash",
                                    )
                                }
                                // A crash carries no reason, and finish receives the metrics
                                // unchanged, since no judged subset exists.
                                OptimizeController.finish(
                                    appId, state, box, ladder,
                                    pending, "crash", null, metrics,
                                    refresh, maxFps, sessionLimit,
                                )
                            }
                            is OptimizeJudge.Decision.Final ->
                                run {
                                    // Menu-like windows left out of judging are logged only when
                                    // there were some.
                                    if (judgment.excludedWindows.isNotEmpty()) {
                                        Timber.tag("Optimize").i(
                                            "Optimize: judging " +
                                                "${pending.rung.rungId} " +
                                                "without menu-like " +
                                                "windows " +
                                                "${judgment.excludedWindows} " +
                                                "(${judgment.result})",
                                        )
                                    }
                                    // The judged metrics fall back to the full session metrics
                                    // when the judge returned none.
                                    OptimizeController.finish(
                                        appId, state, box, ladder,
                                        pending, judgment.result,
                                        judgment.reason, metrics,
                                        refresh, maxFps, sessionLimit,
                                        judgedMetrics =
                                            judgment.judged ?: metrics,
                                        excludedWindows =
                                            judgment.excludedWindows,
                                    )
                                }
                        }
                        // Written once for whichever decision applied, before the settling steps
                        // read the new ladder.
                        store.write(state)
                    }
                    // The ladder has ended: the profile settles at its
                    // baseline.
                    val ladderAfter = state.ladder(box)
                    // Settling is skipped while the user prefers a cap, and whenever a trial is
                    // still pending.
                    if (ladderAfter.pending == null && !state.capPreferred) {
                        // A stored baseline override wins over the baseline run looked up from the
                        // container.
                        val baseline = ladderAfter.baselineOverride ?: OptimizeController.baselineRun(container)
                        val done = OptimizeController.doneAtBaseline(
                            appId, state, box,
                            baseline, refresh, maxFps,
                        )
                        // A null result means nothing changed, so nothing is written.
                        if (done != null) {
                            state = done
                            store.write(done)
                        }
                    }
                    // The FPS limit is recomputed from the ladder as it now stands, because
                    // judging or settling may have changed it since maxFps was taken.
                    val recheck = OptimizeController.capCard(
                        appId, state, metrics,
                        OptimizeController.userFpsLimit(
                            container, state.ladder(box)),
                        nowMs, refresh,
                    )
                    if (recheck != null) {
                        state = recheck
                        store.write(recheck)
                    }
                    val held = OptimizeLadders.held(
                        state, box, nowMs, OptimizeController.appRulesVersion(),
                    ).takeIf { it != state }
                    if (held != null) {
                        state = held
                        store.write(held)
                    }
                    if (context != null) {
                        // The prefetch is built under the lock from the final state but returned
                        // as a callback, and it runs after the unlock.
                        afterLock = OptimizeController.exitPrefetch(
                            context.applicationContext, appId,
                            container, store, state, box, nowMs,
                        )
                    }
                    // The flag is true only when a card exists and differs from the one held
                    // before this exit. For example, a fresh "short" card set by a TooShort
                    // decision counts as new.
                    cardField = OptimizeCards.cardField(
                        state.card != null && state.card != startCard,
                        "profile_active",
                    )
                }
                // The request is built from whatever card the final state holds, so a card from an
                // earlier exit is shown again. On the first-offer path it may be replaced below.
                picard = (state.card)?.let { card ->
                    OptimizeController.CardRequest(
                        appId, card, OptimizeController.shownEntitlement(state),
                    )
                }
            }
            // offerFirst returns the card request and the card field. Its field always replaces
            // the one set under the lock; its request replaces the earlier one only when non-null.
            firstOffer?.let { offer ->
                val walked = OptimizeController.offerFirst(appId, store, offer)
                cardField = walked.second
                if (walked.first != null) picard = walked.first
            }
            // Published only when a card exists; otherwise the previous request value is left as
            // it is.
            picard?.let { OptimizeController.cardRequest.value = it }
            // The revision rises on every exit that reaches here, e.g. 4 becomes 5, even when no
            // state changed.
            val revision = OptimizeController.revision
            revision.value = revision.value + 1
            if (context != null) {
                // The tail runs in the controller's scope and is not awaited, so it may still be
                // running after this call returns.
                OptimizeController.scope.launch {
                    OptimizeController.afterExitTail(context, appId, store, container)
                }
            }
            // The prefetch runs on this coroutine after the tail has been launched and outside the
            // lock.
            afterLock?.invoke()
            return cardField
        } catch (thrown: Exception) {
            // A cancelled coroutine must propagate its cancellation; returning null here would let
            // the caller go on as if judging had only failed.
            if (thrown is CancellationException) {
                // Never convert cancellation into a normal return.
                throw thrown
            }
            // Logged with the exception, and null tells the caller that no card field is known.
            Timber.tag("Optimize").e(thrown, "Optimize judging failed")
            return null
        }
    }
}
