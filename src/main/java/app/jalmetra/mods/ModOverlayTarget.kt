/*
 * Groups all contributions to one overlay target with its winner, content match and case-collision
 * flags.
 */
package app.jalmetra.mods

data class ModOverlayTarget(
    private val normalizedTargetKey: String,
    val contributors: List<ModOverlayContribution>,
    val winner: ModOverlayContribution,
    val identicalContents: Boolean,
    val hasCaseCollision: Boolean,
)
