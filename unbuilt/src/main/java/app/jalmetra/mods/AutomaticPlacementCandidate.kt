package app.jalmetra.mods

/**
 * One placement option with its file drafts, the resulting plan, a score and supporting evidence.
 */
internal data class AutomaticPlacementCandidate(
    val id: String,
    val label: String,
    private val description: String,
    val drafts: List<ModInstallFileDraft>,
    val plan: ModInstallPlan,
    val score: Int,
    val evidence: List<AutomaticPlacementEvidence>,
)
