/*
 * Builds the reviewed materialization plan for one install's recipes, using the given game root
 * and wine prefix, so the dialog can show it as a preview.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.mods.ModMaterializer

import java.io.File

internal class NexusModsPreviewPlanLoader(
    private val install: ModInstall,
    private val recipes: List<ModPlacementRecipe>,
    private val gameRootDir: File,
    private val winePrefix: String,
) {
    // Any failure while building the plan yields no preview.
    fun load() =
        runCatching {
            // The fifth argument is always false here, and of the result only reviewedPlan is
            // kept.
            ModMaterializer.materializationPlan(
                install,
                recipes,
                gameRootDir,
                winePrefix,
                false,
            ).reviewedPlan
        }.getOrNull()
}
