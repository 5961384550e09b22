package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import timber.log.Timber

/**
 * Owns the optimization transitions: profiles, restore, and the card
 * answers.
 */
object OptimizeController {
    /**
     * SupervisorJob keeps one failed card answer from cancelling the scope, so later answers still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A card waiting to be shown for a game, with the entitlement behind it. */
    data class CardRequest(
        val appId: String,
        val card: OptimizeCard,
        val entitlement: Entitlement?,
    )

    /**
     * Holds at most one waiting card, for a single game at a time.
     */
    private val cardRequest =
        MutableStateFlow<CardRequest?>(null)

    /**
     * User picked a profile. Any profile other than OFF needs the game
     * to have been played first; otherwise nothing changes and
     * NOT_PLAYED comes back.
     */
    suspend fun setProfile(
        context: Context,
        appId: String,
        profile: OptimizeProfile,
    ): ChangeResult {
        // OFF skips the played check, so switching off always goes on to the change.
        if (profile != OptimizeProfile.OFF &&
            !withContext(Dispatchers.IO) {
                OptimizeLadders.setProfileCheck(context, appId)
            }
        ) return ChangeResult.NOT_PLAYED
        return change(context, appId, requiresIdle = true, "changing the profile") { _, _, _ ->
            OptimizeLadders.setProfileApply(context, appId, profile)
        }
    }

    /**
     * Reverse every live edit: the staged trial first, then the kept
     * rungs newest-first. Returns the resulting state and whether
     * everything came off. A clean restore resets the ladder to
     * [ladder]; with [restart] it also walks the ladder from zero.
     */
    internal suspend fun restore(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        local: OptimizeLocalState,
        ladder: LadderState,
        restart: Boolean = false,
    ): Pair<OptimizeLocalState, Boolean> {
        // With no active profile there is nothing to undo, and the result counts as clean.
        val profile = local.activeProfile ?: return local to true
        var state = local
        var lad = state.ladder(profile)
        // Taken from the ladder before any rung comes off, so the reset below uses the pre-restore
        // baseline.
        val baseline = OptimizeLadders.baselineAfterRestore(lad)
        var clean = true
        val undone = mutableListOf<String>()

        lad.pending?.let { p ->
            val off = OptimizeReverter.revertLevers(
                context,
                container,
                p.levers,
            )
            if (off) {
                store.dropRungDir(profile, p.rung.rungId)
                undone += "${p.rung.rungId} v${p.rung.version}"
                // A staged trial that already carries a revert queues no undo report. Only one
                // without a revert is reported.
                if (p.revert == null) {
                    state = state.queued(
                        undoReport(
                            appId,
                            profile,
                            p.rung.rungId,
                            p.rung.version,
                            p.baseline,
                            p.levers.size,
                        ),
                    )
                }
                lad = lad.copy(pending = null)
            } else {
                // The trial stays pending when its levers fail to come off, and the kept rungs are
                // still attempted.
                clean = false
            }
        }
        // Kept rungs come off newest first.
        for (rung in lad.kept.asReversed()) {
            // A rung that was never applied has nothing to reverse, so it counts as off without
            // touching the container.
            val off = !rung.applied ||
                OptimizeReverter.revertLevers(context, container, rung.levers)
            if (off) {
                store.dropRungDir(profile, rung.rungId)
                undone += "${rung.rungId} v${rung.version}"
                // The loop walks the kept list as it was before the loop. Each removal builds a
                // new list, so the iteration is not disturbed.
                lad = lad.copy(kept = lad.kept - rung)
                state = state.queued(
                    undoReport(
                        appId,
                        profile,
                        rung.rungId,
                        rung.version,
                        rung.baseline,
                        rung.levers.size,
                    ),
                )
            } else {
                // A rung that fails stays in kept, so a later restore tries it again.
                clean = false
            }
        }
        // Only a clean restore resets the ladder and its baseline.
        if (clean) lad = lad.copy(ladder = ladder, version = 0, baseline = baseline)
        // The restored event fires whenever anything came off, even if the restore was not clean.
        if (undone.isNotEmpty()) {
            event(appId, "restored", state, profile)
        }
        Timber.tag("Optimize").i(
            "Optimize: restore ${profile.wireId} reverted " +
                (undone.ifEmpty { listOf("nothing") }).joinToString() +
                (if (clean) "; ladder ${ladder.wireId}${if (restart) ", starting over" else ""}" else "; some changes failed to come off"),
        )
        // Clean + restart: walk the whole ladder from zero.
        return if (clean && restart) {
            OptimizeLadders.restarted(
                state.withLadder(profile, lad),
                profile,
                ladder,
                baseline,
            ) to true
        } else {
            // A false flag means the returned state still holds the edits that did not come off.
            state.withLadder(profile, lad) to clean
        }
    }

    /** Restore the user's own settings wholesale. */
    suspend fun restoreOriginal(context: Context, appId: String): ChangeResult =
        change(context, appId, requiresIdle = true, "restoring original settings") { _, _, _ ->
            OptimizeLadders.restoreOriginalStep(context, appId)
        }

    /** Keep going with the active ladder. */
    suspend fun continueLadder(context: Context, appId: String): ChangeResult =
        change(context, appId, requiresIdle = false, "continuing") { _, _, _ ->
            OptimizeLadders.continueLadderStep()
        }

    /**
     * User answered a card. Clears the waiting card request for the game
     * and applies the answer in the background.
     */
    fun answer(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ) {
        // Clears the request only if it belongs to this game. A card waiting for another game
        // stays.
        if (cardRequest.value?.appId == appId) cardRequest.value = null
        // The background coroutine keeps only the application context, not the caller's.
        val app = context.applicationContext
        scope.launch { answerCard(app, appId, card, action, profile) }
    }

    internal fun answerEvent(
        appId: String,
        local: OptimizeLocalState,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ) {
        val event =
            when {
                card.kind == "cap" && action == "cap" -> "cap_accepted"
                card.kind == "cap" -> "cap_declined"
                action == "optimize" -> "card_accepted"
                // A dismissal counts as not now only for a first card. Other dismissals record
                // nothing.
                action == "not_now" || (action == "dismissed" && card.kind == "first") -> "card_not_now"
                action == "never" -> "card_never"
                action == "happy" -> "done"
                else -> null
            }
                ?: return
        cardEvent(appId, event, local, card, profile ?: card.profile)
    }

    /** Applies a card answer and waits for the result. */
    internal suspend fun answerCard(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ): ChangeResult =
        change(
            context,
            appId,
            requiresIdle =
                action == "optimize" ||
                    action == "undo" ||
                    action == "undo_all" ||
                    action == "cap",
            "answering a card",
        ) { _, _, _ ->
            OptimizeLadders.answerCardStep(appId, card, action, profile, context)
        }

    enum class ChangeResult {
        DONE,
        GAME_RUNNING,
        NO_CONTAINER,
        FAILED,
        NOT_PLAYED,
    }

    internal class FirstOffer(
        val card: OptimizeCard,
        val body: JSONObject,
        val localBlock: String?,
    )

    /** A suggested profile with its hot flag. */
    class Suggestion(
        val profile: OptimizeProfile,
        val hot: Boolean,
    ) {
        override fun equals(other: Any?): Boolean =
            other is Suggestion &&
                profile == other.profile &&
                hot == other.hot

        /**
         * Combines the same two fields that equals compares, so equal suggestions hash alike.
         */
        override fun hashCode(): Int = profile.hashCode() * 31 + hot.hashCode()

        override fun toString(): String = "Suggestion(profile=$profile, hot=$hot)"
    }
}
