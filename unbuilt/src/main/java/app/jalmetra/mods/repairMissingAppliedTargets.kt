package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import java.io.File

/**
 * Passes everything to ModMaterializer. A null result is returned to the caller unchanged.
 */
suspend fun repairMissingAppliedTargets(
    install: ModInstall,
    recipes: List<DownloadedModRecipe>,
    gameRootDir: File,
    winePrefix: String?,
    reviewedPlan: ModInstallPlan,
): ModMaterializeResult? = ModMaterializer.repairMissingTargets(
    install,
    recipes,
    gameRootDir,
    winePrefix,
    reviewedPlan,
)
