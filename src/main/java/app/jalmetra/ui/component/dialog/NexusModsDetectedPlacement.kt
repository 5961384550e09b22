/*
 * Chooses where a mod's files should be placed for a game and returns that choice as a recipe
 * draft, together with a placement context. A game recognised by BethesdaPluginManager goes
 * straight to its data directory with OVERWRITE_COPY and is marked as confident. Otherwise
 * ModPathDetector's first HIGH-confidence target is matched against the resolved roots, and the
 * path is made relative to the root that contains it.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.AutomaticPlacementContext
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModPathDetector
import app.jalmetra.mods.ResolvedModTargetRoot
import java.io.File
import kotlin.io.relativeToOrNull

internal suspend fun detectedPlacement(
    gameRootDir: File?,
    libraryItem: LibraryItem,
    winePrefix: String,
    roots: List<ResolvedModTargetRoot>,
): Pair<RecipeDraft, AutomaticPlacementContext> {
    // A null game root or an unreadable listing gives an empty set of top-level folder names.
    val topLevelFolders =
        (gameRootDir?.listFiles().orEmpty().map { it.name }
            .toSet())
    BethesdaPluginManager.detectGame(libraryItem.name)?.let { game ->
        val draft =
            RecipeDraft(
                targetRoot = "GAME_DIR",
                targetRelativePath = game.dataDirName,
                mode = "OVERWRITE_COPY",
            )
        return draft to AutomaticPlacementContext(
            draft.targetRoot,
            draft.targetRelativePath,
            true,
            topLevelFolders,
        )
    }
    val detected =
        ModPathDetector.detect(gameRootDir, winePrefix, libraryItem.name)
            ?.takeIf { it.confidence == "HIGH" }
            ?.targetDirs
            ?.firstOrNull()
            ?.canonicalFile
    val matchedRoot =
        detected?.let { dir ->
            roots.firstOrNull {
                val rootDir = it.dir.canonicalFile
                // The appended separator keeps /g/Data from matching /g/DataX.
                dir == rootDir || dir.path.startsWith(rootDir.path + File.separator)
            }
        }
    // With no match the first root is used and rel stays empty; with no roots at all the target
    // falls back to GAME_DIR.
    val root = matchedRoot ?: roots.firstOrNull()
    val rel =
        if (detected == null || matchedRoot == null) {
            ""
        } else {
            // A detected directory equal to the root itself gives an empty path.
            detected.relativeToOrNull(matchedRoot.dir.canonicalFile)?.path.orEmpty()
        }
    val draft =
        RecipeDraft(
            targetRoot = root?.type?.name ?: "GAME_DIR",
            targetRelativePath = rel,
        )
    // Placement counts as detected only with a non-blank relative path.
    return draft to
        AutomaticPlacementContext(
            draft.targetRoot,
            draft.targetRelativePath,
            detected != null && rel.isNotBlank(),
            topLevelFolders,
        )
}
