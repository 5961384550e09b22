/*
 * Carries the candidates, a nullable recommended pick, and option groups that default to empty.
 */
package app.jalmetra.mods

internal data class AutomaticPlacementResult(
    val candidates: List<AutomaticPlacementCandidate>,
    val recommended: AutomaticPlacementCandidate?,
    val optionGroups: List<AutomaticMixedPlacementGroup> = emptyList(),
)
