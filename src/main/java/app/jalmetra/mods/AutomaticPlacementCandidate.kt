/*
 * Holds one automatic placement option with its recipe drafts, an install plan, an integer score
 * and its evidence.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModPlacementRecipe

internal data class AutomaticPlacementCandidate(
    val id: String,
    val label: String,
    private val description: String,
    val drafts: List<ModPlacementRecipe>,
    val plan: ModInstallPlan,
    val score: Int,
    val evidence: List<AutomaticPlacementEvidence>,
)
