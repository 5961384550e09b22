package app.jalmetra.optimize

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {

    private val mutex = Mutex()
    private val cardRequest = MutableStateFlow<CardRequest?>(null)
    private val revision = MutableStateFlow(0)

    /**
     * Sends the queued outcome reports to the server, applies the judgements that come back,
     * removes acknowledged entries from the stored queue and publishes a newly armed card.
     * Entries the server did not acknowledge stay queued.
     */
    suspend fun flush(
        context: Context,
        appId: String,
        store: OptimizeStore,
        graphicsDriverVersion: String?,
    ) {
        try {
            // The queue is only read under the lock. The network calls below run without holding
            // it, so other writers are not blocked while reports are sent.
            val pending = mutex.withLock { store.read().outcomeQueue }
            if (pending.isEmpty()) return

            val device = deviceJson(context)
            val acknowledged = mutableSetOf<String>()
            val judgements = ArrayList<Pair<JSONObject, ServerJudgement>>()
            // When several acknowledgements carry an entitlement, the last one wins.
            var lastEntitlement: Entitlement? = null
            for (stored in pending) {
                // Each report is sent with the current device description.
                val outcome = JSONObject(stored.toString()).put("device", device)
                if (graphicsDriverVersion != null && !outcome.has("container")) {
                    outcome.put("container", JSONObject().put("graphics_driver_config", graphicsDriverVersion))
                }
                // Sending stops at the first unacknowledged report. That report and all later ones
                // stay queued for the next flush.
                val ack = OptimizeApi.postOutcome(outcome) ?: break // unacknowledged reports stay queued
                acknowledged += stored.optString("outcome_id")
                ack.entitlement?.let { lastEntitlement = it }
                ack.judgement?.let { judgements += stored to it }
            }
            // If nothing was acknowledged, the stored state is left untouched.
            if (acknowledged.isEmpty()) return
            rememberEntitlement(lastEntitlement)

            var requestCard: CardRequest? = null
            mutex.withLock {
                var state = store.read()
                val previousCard = state.card
                for ((sent, judgement) in judgements) {
                    val profile = OptimizeProfile.fromWire(sent.optStringOrNull("profile")) ?: continue
                    if (profile == OptimizeProfile.OFF) continue
                    val ruleId = sent.optStringOrNull("rung_id") ?: continue
                    // Judgements on undone or untested outcomes are not applied locally.
                    when (sent.optString("result")) {
                        "undo", "did_not_take" -> continue
                    }
                    state = OptimizeServer.applyJudgement(state, profile, ruleId, judgement, OptimizeServer.afterOf(sent))
                    val reason = judgement.reason ?: "no reason"
                    Timber.tag("Optimize")
                        .i("Optimize: server judged $ruleId ${judgement.result} ($reason), local ${sent.optString("result")}")
                }
                // This filters the freshly read queue rather than `pending`, so entries queued
                // during the network calls are kept.
                val untilQueue = state.outcomeQueue.filterNot { it.optString("outcome_id") in acknowledged }
                store.write(state.copy(
                    entitlement = lastEntitlement ?: state.entitlement,
                    entitlementCheckedAt = if (lastEntitlement != null) System.currentTimeMillis() else state.entitlementCheckedAt,
                    outcomeQueue = untilQueue,
                ))
                // If this flush (re)armed the card, publish it.
                if (state.card != null && state.card != previousCard) {
                    requestCard = CardRequest(appId, state.card!!, lastEntitlement ?: shownEntitlement(state))
                }
            }
            requestCard?.let {
                cardRequest.value = it
                revision.value = revision.value + 1
            }
            lastEntitlement?.let { fresh ->
                val current = cardRequest.value
                if (current != null && current.appId == appId && current.entitlement != fresh) {
                    // The card is replaced only if no other update changed it since it was read.
                    cardRequest.compareAndSet(current, current.copy(entitlement = fresh))
                }
                // This is bumped even when no card was published, so observers pick up the fresh
                // entitlement.
                revision.value = revision.value + 1
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels. Other failures are only
            // logged.
            throw ce
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Flushing outcome reports failed")
        }
    }

}
