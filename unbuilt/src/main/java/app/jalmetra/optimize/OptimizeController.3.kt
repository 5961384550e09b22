package app.jalmetra.optimize

import app.jalmetra.PrefManager
import app.jalmetra.billing.Membership
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {

    private val mutex = Mutex()

    private val cardRequest =
        MutableStateFlow<CardRequest?>(null)

    /**
     * Guarded by entitlementLock rather than the mutex, so non-suspending callers can use it.
     */
    private var lastEntitlementCache: Entitlement? = null
    private var lastEntitlementAtCache: Long = 0L
    private val entitlementLock = Any()

    /** Statuses meaning the service has nothing to try for this game. */
    internal val NOTHING_STATUSES = setOf("no_rule", "not_settings", "exhausted")

    internal class FirstOffer(
        val card: OptimizeCard,
        val body: JSONObject,
        val localBlock: String?,
    )

    /**
     * The first-launch offer: wait briefly for the server verdict, then decide with
     * [OptimizeServer.firstDecision].
     */
    internal suspend fun offerFirst(
        appId: String,
        store: OptimizeStore,
        offer: FirstOffer,
    ): Pair<CardRequest?, String> {
        // If begin gives no answer within 8 s, or its result is not Answered, response is null and
        // the offer is decided from local data and the stored state alone.
        val response =
            withTimeoutOrNull(8_000L) { begin(offer) }
                ?.let { (it as? NextRungResult.Answered)?.response }
        if (response != null) {
            rememberEntitlement(response.entitlement)
            rememberRulesVersion(response.effectiveRulesVersion)
        }

        val offerStatus = OptimizeCards.offerOf(response)
        val server = response?.verdictServer
        Timber.tag("Optimize")
            .i(
                "Optimize: first offer ${offerStatus.name.lowercase()} (" +
                    "${response?.status ?: "no answer"}), server verdict " +
                    "${server?.cls ?: "none"} from ${server?.source ?: "none"} " +
                    "show ${server?.showCard}",
            )

        // Both offerFirst and storePrefetch read, change and write the store under this mutex, so
        // neither loses the other's update.
        return mutex.withLock {
            val state = store.read()
            val now = System.currentTimeMillis()
            val next =
                if (response != null) {
                    state.copy(
                        entitlement = response.entitlement ?: state.entitlement,
                        entitlementCheckedAt = if (response.entitlement != null) now else state.entitlementCheckedAt,
                        lastRulesVersion =
                            response.effectiveRulesVersion ?: state.lastRulesVersion,
                    )
                } else {
                    state
                }

            // A user hold wins over any server decision. Changes taken from the answer are still
            // saved.
            val hold = OptimizeCards.userHold(next, offer.card.metrics, now, appRulesVersion())
            if (hold != null) {
                if (next != state) store.write(next)
                return@withLock null to OptimizeCards.cardField(false, hold)
            }

            val rawCapFps = OptimizeCards.capFps(response?.rung?.raw)
            val decision = OptimizeServer.firstDecision(offer.localBlock, offer.card, server, rawCapFps)
            // A first-launch card carries the expected steady fps from the answer.
            val shown =
                decision.card?.let { planned ->
                    if (planned.kind != "first") {
                        planned
                    } else {
                        planned.copy(steadyFps = response?.expected?.steadyFps)
                    }
                }
            if (shown == null) {
                if (next != state) store.write(next)
                return@withLock null to OptimizeCards.cardField(false, decision.block)
            }

            val requested: OptimizeCard? =
                when (offerStatus) {
                    OptimizeCards.Offer.CARD -> shown
                    OptimizeCards.Offer.UNVERIFIED -> shown.copy(unverified = true)
                    OptimizeCards.Offer.CAP -> {
                        if (now < next.capSnoozedUntil) {
                            null
                        } else if (shown.kind == "cap" || rawCapFps == null) {
                            shown
                        } else {
                            shown.copy(kind = "cap", capFps = rawCapFps)
                        }
                    }
                    OptimizeCards.Offer.HOLD -> null
                }
            // CARD and UNVERIFIED always yield a card, so the last branch is reached only for CAP
            // while snoozed.
            val field =
                if (requested != null) {
                    OptimizeCards.cardField(true, null)
                } else if (offerStatus == OptimizeCards.Offer.HOLD) {
                    OptimizeCards.cardField(false, "no_rule")
                } else {
                    OptimizeCards.cardField(false, "cap_snoozed")
                }
            // A new card replaces any hold; a held offer opens a no-rule hold instead.
            val state2 =
                if (requested != null) {
                    next.copy(card = requested, cardOutcome = null, noRuleHold = null)
                } else if (offerStatus == OptimizeCards.Offer.HOLD && response != null) {
                    next.copy(noRuleHold = NoRuleHold.of(response, now))
                } else {
                    next
                }

            if (state2 != state) store.write(state2)
            // The event is sent after the state holding the cap card is written.
            if (requested != null && requested.kind == "cap") {
                cardEvent(appId, "cap_asked", state2, requested)
            }
            (if (requested != null) CardRequest(appId, requested, shownEntitlement(state2)) else null) to field
        }
    }

    /**
     * Applies a background next-rung answer: stores a usable rung, or opens a no-rule
     * hold when there is nothing to try, and moves an open card along with the answer.
     */
    internal suspend fun storePrefetch(
        appId: String,
        store: OptimizeStore,
        result: NextRungResult,
        profile: OptimizeProfile,
        key: PrefetchKey,
        paths: List<String>?,
        fp: String,
        circuitOpen: Boolean,
        why: String,
    ) {
        // Anything other than an answered result leaves the state untouched.
        val response = (result as? NextRungResult.Answered)?.response ?: return
        rememberEntitlement(response.entitlement)
        rememberRulesVersion(response.effectiveRulesVersion)
        mutex.withLock {
            val received = System.currentTimeMillis()
            val inFlight = store.read()
            // The pending card action ends once this fingerprint's answer is in.
            val priorAction = inFlight.cardAction
            // cardAction is cleared only when it names this answer's fingerprint. An action for
            // another fingerprint stays pending.
            val afterAction = if (priorAction == fp) null else priorAction
            val entitlement = response.entitlement ?: inFlight.entitlement
            val entitlementState =
                inFlight.copy(
                    entitlement = entitlement,
                    entitlementCheckedAt = received,
                    lastRulesVersion =
                        response.effectiveRulesVersion ?: inFlight.lastRulesVersion,
                    cardAction = afterAction,
                )
            // seen is taken before capPreferred is cleared. With the circuit open it is always
            // false, so a rung can still be stored. With the circuit closed and capPreferred set,
            // the rung is dropped.
            val seen = entitlementState.capPreferred && !circuitOpen
            var state = entitlementState
            if (circuitOpen) {
                state = state.copy(capPreferred = false)
            }
            // The ladder is read after capPreferred may have been cleared.
            val ladder = state.ladder(profile)

            // Only a "rung" status yields a rung. Other statuses leave complete null even if a
            // rung is present.
            val complete =
                response.rung
                    ?.takeIf { response.status == "rung" }
            val usable =
                complete?.let {
                    PrefetchedRung(
                        rung = it,
                        receivedAt = received,
                        profile = profile,
                        key = key,
                        paths = paths,
                        rulesVersion = response.effectiveRulesVersion,
                        probeUnderway = circuitOpen,
                    )
                }
            if (usable != null && !seen &&
                state.activeProfile == profile &&
                wouldAsk(state, ladder, received) &&
                usable.isUsable(received, profile, key, ladder, state.lastRulesVersion)
            ) {
                state = state.copy(prefetchedRung = usable)
                Timber.tag("Optimize")
                    .i(
                        "stored next rung ${usable.rung.rungId} v${usable.rung.version} " +
                            "for the next launch ($why)",
                    )
            } else if (complete != null) {
                Timber.tag("Optimize")
                    .i("Dropping next rung ${complete.rungId} ($why): the game no longer waits for it")
            } else if (response.hasNothing && state.activeProfile == profile) {
                // Nothing to try: hold off asking again until the hold ends or rules change.
                if (wouldAsk(state, ladder, received)) {
                    val hold = NoRuleHold.of(response, received)
                    Timber.tag("Optimize")
                        .i(
                            "Optimize: nothing to try (${hold.status}, $why); not asking " +
                                "again before ${hold.untilMillis} or new rules",
                        )
                    state =
                        state
                            .copy(noRuleHold = hold)
                            .withLadder(profile, ladder.copy(state = LadderState.WAITING, lastStatus = hold.status))
                    // Show a no-rule card only the first time nothing is found and no card is open.
                    if (ladder.lastStatus !in NOTHING_STATUSES && state.card == null) {
                        state =
                            state.copy(
                                card =
                                    OptimizeCard(
                                        kind = "no_rule",
                                        cause = received,
                                        gameName = gameName(appId),
                                        profile = profile,
                                    ),
                            )
                    }
                }
            }

            // Move an open card for this profile along with the answer.
            val current = state.card?.takeIf { it.profile == profile }
            // afterNextAnswer may return null, which leaves the card as it is.
            val after = current?.let { OptimizeCards.afterNextAnswer(it, response.status) }
            if (current != null && after != null) {
                state = state.copy(card = after)
                Timber.tag("Optimize")
                    .i(
                        "Optimize: ${current.kind} card now ${after.kind}" +
                            (if (after.nothingNext) " with nothing next" else "") +
                            " (${response.status}, $why)",
                    )
            }
            // Always written, since the check time and the card action change on every answer.
            store.write(state)
            if (current != null && after != null) {
                // The published request moves only if it still shows this app's old card, so a
                // newer request is not overwritten.
                val value = cardRequest.value
                if (value != null && value.appId == appId && value.card == current) {
                    cardRequest.value = value.copy(card = after)
                }
            }
        }
    }

    /** Keeps the latest entitlement in memory and in preferences. */
    internal fun rememberEntitlement(entitlement: Entitlement?) {
        // A missing entitlement keeps the previous one.
        val value = entitlement ?: return
        val checkedAt = System.currentTimeMillis()
        synchronized(entitlementLock) {
            // The stored value is loaded under the lock before it is overwritten, so this
            // entitlement is what remains in memory.
            loadEntitlementLocked()
            lastEntitlementCache = value
            lastEntitlementAtCache = checkedAt
        }
        // A failed preference write is only logged. The in-memory value is already updated.
        runCatching {
            PrefManager.optimizeLastEntitlementJson = value.toJson().toString()
            PrefManager.optimizeLastEntitlementAt = checkedAt
        }.onFailure { Timber.tag("Optimize").w(it, "Saving the last entitlement failed") }
    }

    /** Called when the signed-in account changes; also remembers the current plan. */
    fun onAccountChanged() {
        markAccountChanged(true)
        // Failures here are ignored. The account change is marked before this.
        runCatching {
            PrefManager.optimizeLastPlan = Membership.planKey() ?: ""
        }
    }

}
