/*
 * Wraps the placement conflicts for a profile apply in one value.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModPlacementConflict

data class PendingProfileApply(
    val conflicts: List<ModPlacementConflict>,
)
