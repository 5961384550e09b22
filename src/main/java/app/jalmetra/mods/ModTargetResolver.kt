package app.jalmetra.mods

import app.jalmetra.ui.screen.support.SupportGameFiles
import java.io.File

/** The folders a placement can target, by the name a recipe stores in its target root. */
enum class ModTargetRootType {
    GAME_DIR,
    DRIVE_C,
    DOCUMENTS,
    CUSTOM_ABSOLUTE,
}

/** A target root of one game: its [type], the folder it stands for, and how it is shown. */
data class ResolvedModTargetRoot(
    val type: ModTargetRootType,
    val dir: File,
    val label: String,
    val path: String,
)

object ModTargetResolver {
    /** The game's roots that exist: its install folder, the prefix's C: drive and the user's documents. */
    fun roots(gameRootDir: File?, winePrefix: String?): List<ResolvedModTargetRoot> = buildList {
        gameRootDir?.takeIf { it.path.isNotEmpty() }?.let { add(ResolvedModTargetRoot(ModTargetRootType.GAME_DIR, it, "Game folder", it.path)) }
        winePrefix?.takeIf { it.isNotEmpty() }?.let { prefix ->
            val driveC = File(prefix, "drive_c")
            add(ResolvedModTargetRoot(ModTargetRootType.DRIVE_C, driveC, "C: drive", "C:\\"))
            val home = SupportGameFiles.wineUserHome(File(prefix)) ?: File(driveC, "users/xuser")
            add(ResolvedModTargetRoot(ModTargetRootType.DOCUMENTS, File(home, "Documents"), "Documents", "Documents"))
        }
    }
}
