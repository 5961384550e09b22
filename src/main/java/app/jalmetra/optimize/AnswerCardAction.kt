package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container

/**
 * Apply one card answer to the current state, returning the new state and
 * a flag alongside it.
 */
suspend fun answerCardAction(
    context: Context,
    appId: String,
    card: OptimizeCard,
    action: String,
    profile: OptimizeProfile?,
    container: Container,
    store: OptimizeStore,
    state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> {
    // One timestamp serves every snooze or decline computed below.
    val now = System.currentTimeMillis()
    // Records the answer against the incoming state, before the pending card is cleared.
    OptimizeController.answerEvent(appId, state, card, action, profile)
    val cleared =
        state.copy(
            card = null,
            cardAction = OptimizeCards.wireAction(action, card.kind),
        )
    val active = cleared.activeProfile

    // Cap and short cards may settle the answer before the action itself is applied.
    val capOutcome =
        when {
            card.kind == "cap" && action == "cap" ->
                OptimizeController.holdCap(context, appId, container, store, cleared, card)

            card.kind == "cap" -> OptimizeCards.capDeclined(cleared, now) to true
            // Undo on a short card falls through to the undo action below.
            card.kind == "short" && action == "undo" -> null
            // Built from state rather than cleared, so lastAction keeps its previous value.
            card.kind == "short" -> state.copy(card = null) to true
            else -> null
        }
    // Any non-null outcome is final; cap answers never reach the action switch.
    if (capOutcome != null) return capOutcome

    return when (action) {
        "optimize" -> {
            // Switch to the chosen tier, balanced by default
            val base = cleared.copy(suppression = null)
            OptimizeController.switchTo(
                context,
                appId,
                container,
                store,
                base,
                profile ?: OptimizeProfile.BALANCED,
                card.metrics,
            )
        }

        "not_now" -> {
            // Snooze the card
            cleared.copy(
                suppression = OptimizeCards.notNow(card, now),
            ) to true
        }

        "dismissed" -> {
            // Starter tile snoozes; entitlement tile is a no-op;
            // otherwise a trying ladder pauses
            when (card.kind) {
                "first" ->
                    cleared.copy(
                        suppression = OptimizeCards.notNow(card, now),
                    ) to true

                "entitlement" -> cleared to true
                else ->
                    setLadder(active, cleared, LadderState.PAUSED, setOf(LadderState.TRYING)) to true
            }
        }

        "happy" -> setLadder(active, cleared, LadderState.DONE) to true

        "keep_going" -> setLadder(active, cleared, LadderState.TRYING) to true

        "stop" -> setLadder(active, cleared, LadderState.PAUSED) to true

        "continue" -> {
            OptimizeLadders.resumed(cleared) to true
        }

        "undo" -> {
            // Roll back the card's step
            OptimizeController.undoStep(context, appId, container, store, cleared, card.rungId)
        }

        "undo_all" -> {
            // Restore the baseline; the ladder ends exhausted
            OptimizeController.restore(context, appId, container, store, cleared, LadderState.EXHAUSTED)
        }

        "never" -> {
            cleared.copy(never = true) to true
        }

        else -> cleared to true
    }
}

/**
 * Moves the profile's ladder to [target], only when its current state is in
 * [onlyFrom] (if given). Without a profile the state is returned unchanged.
 */
private fun setLadder(
    profile: OptimizeProfile?,
    state: OptimizeLocalState,
    target: LadderState,
    onlyFrom: Set<LadderState>? = null,
): OptimizeLocalState {
    // Without an active profile no ladder can move, whatever the target.
    if (profile == null) return state
    val ladder = state.ladder(profile)
    // For example, dismissing pauses only a TRYING ladder; a DONE or PAUSED one is left as is.
    if (onlyFrom != null && ladder.state !in onlyFrom) return state
    // Every accepted move restarts the no-change count at zero.
    return state.withLadder(profile, ladder.copy(state = target, noChangeStreak = 0))
}
