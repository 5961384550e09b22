/*
 * Reports where applying an install's materialization plan would clash with what already exists on
 * disk. The plan is rebuilt from the recipes, game root, Wine prefix and reviewed plan, then
 * walked operation by operation. Overwrite-copy operations defer to overwriteConflicts, while
 * every other mode reports one conflict per occupied target.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModPlacementMode
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists placement conflicts for the reviewed materialization plan of [install].
 */
internal suspend fun ModMaterializer.scanConflicts(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String?,
    reviewedPlan: ModInstallPlan?,
): List<ModPlacementConflict> = withContext(Dispatchers.IO) {
    val plan = materializationPlan(
        install,
        recipes,
        gameRootDir,
        winePrefix,
        false,
        reviewedPlan,
    )
    buildList {
        plan.operations.forEach { operation ->
            when (operation.mode) {
                ModPlacementMode.OVERWRITE_COPY -> addAll(overwriteConflicts(operation))
                else -> {
                    // File.exists follows links and is false for a dangling one, so the separate
                    // symlink check still counts a broken link as occupying the target.
                    if (!operation.target.exists() && !Files.isSymbolicLink(operation.target.toPath())) return@forEach
                    // A link whose canonical target is already this source is left as no conflict.
                    if (Files.isSymbolicLink(operation.target.toPath()) &&
                        resolveSymlinkTarget(operation.target)?.canonicalFile == operation.source.canonicalFile
                    ) return@forEach
                    add(
                        ModPlacementConflict(
                            operation.source.absolutePath,
                            operation.target.absolutePath,
                            operation.source.isDirectory,
                        ),
                    )
                }
            }
        }
    }
}
