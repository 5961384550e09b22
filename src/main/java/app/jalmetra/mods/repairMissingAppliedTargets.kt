/*
 * Repairs an applied install's missing targets by handing its recipes, game root, optional Wine
 * prefix and reviewed plan unchanged to the materializer, and returns its nullable result.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

suspend fun repairMissingAppliedTargets(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String?,
    reviewedPlan: ModInstallPlan,
): ModPlacementResult? = ModMaterializer.repairMissingTargets(
    install,
    recipes,
    gameRootDir,
    winePrefix,
    reviewedPlan,
)
