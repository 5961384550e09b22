/*
 * Keeps a plan and its root directories so a coroutine can later run ModTargetResolver.inspectPlan
 * on them.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModTargetResolver
import java.io.File

internal class PlacementSectionInspectTask(
    private val plan: ModInstallPlan,
    private val roots: List<File>,
) {
    suspend fun inspect() = ModTargetResolver.inspectPlan(plan, roots)
}
