/*
 * Scans the install's recipes for conflicts against the game root and Wine prefix, then reads the
 * install's overwrite manifests from the DAO, all on the IO dispatcher, and returns both lists as
 * a Pair.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModPlacementRecipe

import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModMaterializer
import app.jalmetra.mods.scanConflicts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Scans the install plan for file conflicts and pairs them with the ones the user has not yet
 * approved as overwrites.
 */
internal suspend fun applyConflictFilter(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    reviewedPlan: ModInstallPlan,
    dao: ModDao,
) =
    withContext(Dispatchers.IO) {
        val allConflicts = ModMaterializer.scanConflicts(
            install        = install,
            recipes        = recipes,
            gameRootDir    = gameRootDir,
            winePrefix     = winePrefix,
            reviewedPlan   = reviewedPlan,
        )
        val overwrites = dao.getOverwriteManifests(install.installId)
        // Pair order matters to callers: first is every scanned conflict, second is what
        // filterUnapprovedConflicts keeps after the manifests.
        allConflicts to ModMaterializer.filterUnapprovedConflicts(allConflicts, overwrites)
    }
