package app.jalmetra.optimize

/**
 * What to clean up when switching to [target]. [revertPending] are the other
 * profiles with a pending rung; [revertKept] are every other profile's applied
 * kept rungs, each profile's list in reverse order; [reapply] are the target's
 * own kept rungs that are not currently applied.
 */
data class SwitchPlan(
    val revertPending: List<OptimizeProfile>,
    val revertKept: List<Pair<OptimizeProfile, String>>,
    val reapply: List<String>,
) {
    fun isEmpty(): Boolean = revertPending.isEmpty() && revertKept.isEmpty() && reapply.isEmpty()

    companion object {
        fun of(state: OptimizeLocalState, target: OptimizeProfile?): SwitchPlan {
            // A null target treats every profile as another profile.
            val others = state.profiles.filterKeys { it != target }
            // Sorting by ordinal keeps the plan order stable whatever the map's iteration order.
            val revertPending = others.filterValues { it.pending != null }.keys.sortedBy { it.ordinal }
            val revertKept = others.entries
                .sortedBy { it.key.ordinal }
                .flatMap { (profile, ladder) ->
                    ladder.kept.filter { it.applied }.asReversed().map { profile to it.rungId }
                }
            // A null target, or one with no ladder, reapplies nothing.
            val reapply = (if (target != null) state.profiles[target]?.kept else null).orEmpty()
                .filter { !it.applied }
                .map { it.rungId }
            return SwitchPlan(revertPending, revertKept, reapply)
        }
    }
}
