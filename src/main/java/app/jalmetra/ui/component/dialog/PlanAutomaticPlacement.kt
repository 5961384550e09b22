/*
 * Runs AutomaticPlacementPlanner over the archive's file paths and re-applies the risky-root
 * approval flag to every plan in the result. Directory entries are dropped before planning. Only
 * the values of the selection map are passed, deduplicated into a set, and its keys are discarded.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.AutomaticPlacementContext
import app.jalmetra.mods.ModArchiveEntry

import androidx.compose.runtime.MutableState

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.AutomaticPlacementPlanner
import app.jalmetra.mods.AutomaticPlacementResult

internal fun planAutomaticPlacement(
    libraryItem: LibraryItem,
    archiveEntries: MutableState<List<ModArchiveEntry>>,
    automaticOptionSelections: MutableState<Map<String, String>>,
    automaticPlacementContext: MutableState<AutomaticPlacementContext?>,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
): AutomaticPlacementResult {
    val read = AutomaticPlacementPlanner.plan(
        appName = libraryItem.name,
        archiveEntries = archiveEntries.value.filterNot { it.directory }.map { it.path },
        selectedOptionIds = automaticOptionSelections.value.values.toSet(),
        context = automaticPlacementContext.value,
    )
    val updatedCandidates = read.candidates.map { candidate ->
        candidate.copy(
            plan = candidate.plan.withRiskyRootApproval(riskyAutomaticPlanApproved.value),
        )
    }
    // The recommended plan is patched on its own because copying the candidates leaves that field
    // unchanged, and a null recommendation stays null.
    return read.copy(
        candidates = updatedCandidates,
        recommended = read.recommended?.copy(
            plan = read.recommended.plan.withRiskyRootApproval(riskyAutomaticPlanApproved.value),
        ),
    )
}
