/*
 * Judges the game run that just ended and decides which optimization card, if any, to show next.
 * The state is read from an OptimizeStore, and the run's properties are turned into Metrics. Then,
 * under OptimizeController.mutex, the code either prepares a first card when no profile is active
 * or judges the active profile's pending trial step and applies follow-up updates, writing the
 * store after each change. The first offer, publishing the card request, the revision bump, the
 * flush and the prefetch are collected under the lock and run after it is released.
 */
package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.optimize.OptimizeJudge.Decision
import app.jalmetra.powercontrol.metrics.SessionPerfSampler
import com.caltania.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

/**
 * Returns the card reason from OptimizeCards.cardField or offerFirst, or null if anything other
 * than cancellation throws. A null context leaves the refresh rate unknown, so no first offer,
 * prefetch or flush happens.
 */
internal suspend fun afterExitBody(
    container: Container,
    props: Map<String, Any?>,
    context: Context?,
    appId: String,
): String? {
    return try {
        val root = container.rootDir
        val store = OptimizeStore(root)
        // This is the template_id inside props["optimize_state"]. It is null if either level is
        // missing or has another type, and then no pending step can match it below.
        val profileId =
            (props["optimize_state"] as? Map<*, *>)?.get("template_id") as? String
        val metrics = Metrics.fromRun(JSONObject(props))
        val refreshRate =
            context?.let { OptimizeController.refreshHz(it) }
        val gpu = OptimizeController.fpsLimit(container)
        // These vars are set inside the lock lambda and read after it returns, which is how the
        // locked block hands work to the unlocked part.
        var prefetch: (() -> Unit)? = null
        var reason: String? = null
        var firstOffer: OptimizeController.FirstOffer? = null
        // Holds the CardRequest the locked block returns for the state's final card; offerFirst
        // may replace it later.
        var card =
            OptimizeController.mutex.withLock {
                var st = store.read()
                val now = System.currentTimeMillis()
                val active = st.activeProfile
                val cardBefore = st.card
                // This is null when no profile is active, so userFpsLimit is called without a
                // ladder.
                val ladderForUser = active?.let { st.ladder(it) }
                val userFps = OptimizeController.userFpsLimit(container, ladderForUser)
                if (active == null) {
                    val rules = OptimizeController.appRulesVersion()
                    val first =
                        OptimizeCards.firstCardBlock(st, metrics, now, rules, gpu)
                    // The reason is recorded even when the checks below decide not to ask.
                    reason = OptimizeCards.cardField(first == null, first)
                    val hold =
                        OptimizeCards.userHold(st, metrics, now, rules)
                    val session = OptimizeServer.throttledSession(metrics)
                    // Unblocked games always get the card; a blocked one only when the server asks at exit.
                    val ask =
                        first == null ||
                            (
                                context != null &&
                                    OptimizeServer.asksAtExit(
                                        first,
                                        metrics.gameplaySec,
                                        hold,
                                        st.exitAskedRulesVersion,
                                        rules,
                                        session,
                                    )
                            )
                    // A blocked game that is asked anyway records the rules version, which
                    // asksAtExit receives as exitAskedRulesVersion on the next exit; a null rules
                    // version is stored as "unknown".
                    if (ask && first != null) {
                        st = st.copy(exitAskedRulesVersion = rules ?: "unknown")
                        store.write(st)
                    }
                    if (ask) {
                    val solver = OptimizeCards.SUGGESTED_PROFILE
                    // A non-null cap turns the card kind into "cap" and is carried as capFps.
                    val cap = OptimizeCards.capQuestion(st, metrics, gpu, now, refreshRate)
                    val base =
                        OptimizeCard(
                            kind = if (cap != null) "cap" else "first",
                            at = now,
                            gameName = OptimizeController.gameName(appId),
                            profile = solver,
                            cls = metrics.cls,
                            metrics = metrics,
                            capFps = cap,
                        )
                    // With a context, the card is not stored here; it is bundled with the
                    // next-rung body and the block into a FirstOffer for offerFirst. Without a
                    // context, the base card is stored directly with cardAction cleared.
                    if (context != null) {
                        val body = OptimizeController.nextRungBody(
                            context.applicationContext,
                            appId,
                            container,
                            st,
                            solver,
                            st.ladder(solver),
                            metrics,
                            true,
                            SessionPerfSampler.seriesFor(metrics.gameplaySec),
                        )
                        firstOffer = OptimizeController.FirstOffer(base, body, first)
                    } else {
                        val shown = base
                        st = st.copy(card = shown, cardAction = null)
                        store.write(st)
                        if (shown.kind == "cap") {
                            OptimizeController.cardEvent(appId, "cap_asked", st, shown)
                        }
                    }
                }
                } else {
                    val ladder = st.ladder(active)
                    val setBefore = ladder.pending
                    // The step that just ran comes back on trial with its recovery state cleared.
                    val carried =
                        setBefore?.let {
                            // A pending step counts as the one just run only if it has no revert
                            // and its rungId equals profileId. For example, pending "r2" with
                            // profileId "r2" is reset, while profileId "r1" leaves it unchanged
                            // and unjudged.
                            if (it.revert == null && profileId == it.rung.rungId) {
                                it.copy(trialStartedAt = null, unjudged = 0)
                            } else {
                                it
                            }
                        }
                    val pending = carried
                    if (pending != null &&
                        pending.revert == null &&
                        profileId == pending.rung.rungId
                    ) {
                        // FPS-cap steps are measured against the user's FPS limit and other steps
                        // against the container's fpsLimit. The floor comes from that and the
                        // refresh rate, which may be null.
                        val baseExit =
                            if (pending.rung.isFpsCap) userFps else gpu
                        val floor = OptimizeTarget.fpsTarget(refreshRate, baseExit)
                        val decision =
                            OptimizeJudge.judge(
                                metrics,
                                pending.baseline,
                                pending.rung.isFpsCap,
                                pending.shortSessions,
                                floor,
                                pending.noWindowStarts,
                            )
                        when (decision) {
                            // The step stays pending with noWindowStarts reset, and a "short" card
                            // is shown instead of a result.
                            Decision.TooShort -> {
                                Timber.tag("Optimize").i(
                                    "Optimize: ${metrics.gameplaySec} s of gameplay is too short to judge ${pending.rung.rungId}; it stays on trial",
                                )
                                st =
                                    st.withLadder(
                                        active,
                                        ladder.copy(pending = pending.copy(noWindowStarts = 0)),
                                    ).copy(
                                        card =
                                            OptimizeCard(
                                                kind = "short",
                                                at = now,
                                                gameName = OptimizeController.gameName(appId),
                                                profile = active,
                                                rungId = pending.rung.rungId,
                                                metrics = metrics,
                                            ),
                                    )
                            }
                            is Decision.NoWindow -> {
                                // No window was ever shown: the step stays on trial and the run is queued as not comparable.
                                Timber.tag("Optimize").i(
                                    "Optimize: the game never showed its window with ${pending.rung.rungId} on trial" +
                                        " (${decision.starts} in a row); no result yet",
                                )
                                // The consecutive no-window count from the judge is kept on the
                                // step, and a "not_comparable" outcome is queued with an empty
                                // list.
                                val bumped = ladder.copy(pending = pending.copy(noWindowStarts = decision.starts))
                                st =
                                    OptimizeController.queued(
                                        st.withLadder(active, bumped),
                                        OptimizeController.outcomeBody(
                                            appId,
                                            active,
                                            pending.rung.rungId,
                                            pending.rung.version,
                                            pending.baseline,
                                            metrics,
                                            "not_comparable",
                                            pending.levers.size,
                                            emptyList(),
                                            judgeReason = "no_window",
                                        ),
                                    )
                            }
                            is Decision.Short -> {
                                // Only the short-session count is stored and noWindowStarts is
                                // reset. No card is set and no outcome is queued.
                                st =
                                    st.withLadder(
                                        active,
                                        ladder.copy(pending = pending.copy(shortSessions = decision.shortSessions, noWindowStarts = 0)),
                                    )
                            }
                            is Decision.Crash -> {
                                // A freeze only changes the log; both paths finish the step as
                                // "crash" with a null reason.
                                if (OptimizeJudge.frozen(metrics)) {
                                    Timber.tag("Optimize").w(
                                        "Optimize: the game froze on ${pending.rung.rungId}" +
                                            " (${metrics.framesStoppedSec} s without a frame); treating it as a crash",
                                    )
                                }
                                st =
                                    OptimizeController.finish(
                                        appId,
                                        st,
                                        active,
                                        ladder,
                                        pending,
                                        "crash",
                                        null,
                                        metrics,
                                        refreshRate,
                                        userFps,
                                        gpu,
                                    )
                            }
                            is Decision.Final -> {
                                if (decision.excludedWindows.isNotEmpty()) {
                                    Timber.tag("Optimize").i(
                                        "Optimize: judging ${pending.rung.rungId} without menu-like windows " +
                                            "${decision.excludedWindows} (${decision.result})",
                                    )
                                }
                                // The judged metrics fall back to the full run when the decision
                                // carries none, and the excluded windows are passed on.
                                st =
                                    OptimizeController.finish(
                                        appId,
                                        st,
                                        active,
                                        ladder,
                                        pending,
                                        decision.result,
                                        decision.reason,
                                        metrics,
                                        refreshRate,
                                        userFps,
                                        gpu,
                                        decision.judged ?: metrics,
                                        decision.excludedWindows,
                                    )
                            }
                        }
                        // One write covers whichever branch ran, and it happens only when a
                        // matching step was judged.
                        store.write(st)
                    }
                    // With no step pending and no cap preferred, doneAtBaseline may return a new
                    // state; a null return leaves the state as it is. The baseline is the ladder's
                    // override if set, otherwise baselineRun.
                    if (st.ladder(active).pending == null && !st.capPreferred) {
                        val baseForDone =
                            st.ladder(active).baselineOverride
                                ?: OptimizeController.baselineRun(container)
                        OptimizeController.doneAtBaseline(appId, st, active, baseForDone, refreshRate, userFps)
                            ?.let {
                                st = it
                                store.write(st)
                            }
                    }
                    // The user FPS limit is recomputed from the ladder as it stands after the
                    // steps above, not taken from the userFps read at the start.
                    OptimizeController.capCard(appId, st, metrics, OptimizeController.userFpsLimit(container, st.ladder(active)), now, refreshRate)
                        ?.let {
                            st = it
                            store.write(st)
                        }
                    OptimizeLadders.recheckMissingFiles(st, active, metrics.gameplaySec)
                        ?.let {
                            Timber.tag("Optimize")
                                .i("Optimize: a step of this game had no settings file; asking again after a played session")
                            st = it
                            store.write(st)
                        }
                    // The result of held is written only when it differs from the current state.
                    OptimizeLadders.held(st, active, now, OptimizeController.appRulesVersion())
                        .takeIf { it != st }
                        ?.let {
                            st = it
                            store.write(st)
                        }
                    if (context != null) {
                        prefetch =
                            OptimizeController.exitPrefetch(context.applicationContext, appId, container, store, st, active, now)
                    }
                    // The reason reflects whether the card changed during this exit, compared with
                    // the card read at the start.
                    reason = OptimizeCards.cardField(st.card != null && st.card != cardBefore, "profile_active")
                }
                val shownCard = st.card
                // This becomes the lock block's result; it is null when the state holds no card.
                shownCard?.let { OptimizeController.CardRequest(appId, it, OptimizeController.shownEntitlement(st)) }
            }
        // offerFirst runs outside the lock. Its reason always replaces the earlier one, but its
        // card replaces the earlier one only when non-null.
        firstOffer?.let { offer ->
            val (calledCard, calledReason) = OptimizeController.offerFirst(appId, store, offer)
            reason = calledReason
            calledCard?.let { card = it }
        }
        card?.let { OptimizeController.cardRequest.value = it }
        // The revision is bumped on every successful pass, whether or not a card was published.
        OptimizeController.revision.value++
        context?.let { ctx ->
            OptimizeController.scope.flushAfterExit(ctx, appId, store, container)
        }
        // Runs the prefetch prepared under the lock, now that the lock is released.
        prefetch?.invoke()
        reason
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").e(e, "Optimize judging failed")
        null
    }
}
