package app.jalmetra.mods

import app.jalmetra.ui.screen.support.SupportGameFiles
import java.io.File
import java.util.Locale

/** Windows compares paths without regard to case; this key compares them the same way. */
object WindowsPathIdentity {
    fun absoluteKey(file: File): String =
        file.absoluteFile.normalize().path.replace('\\', '/').lowercase(Locale.ROOT)
}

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
    /** [relativePath] under [root], or null when it would leave the root. */
    fun resolveWithin(root: File, relativePath: String): File? {
        val base = root.absoluteFile.normalize()
        val resolved = File(base, normalizeRelativePath(relativePath)).normalize()
        return resolved.takeIf { it == base || it.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator) }
    }

    /** Forward slashes, no leading or trailing slash, no empty or "." segments. */
    fun normalizeRelativePath(path: String): String =
        path.trim().replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/")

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

    /** The folder that [rootName] stands for, or null when the game has no such root. */
    fun resolveRoot(rootName: String, gameRootDir: File?, winePrefix: String?): File? =
        if (rootName == ModTargetRootType.CUSTOM_ABSOLUTE.name) {
            File("/")
        } else {
            roots(gameRootDir, winePrefix).firstOrNull { it.type.name == rootName }?.dir
        }

    /**
     * Placed targets whose existing folders or file differ from the plan only in case; Wine would
     * find the existing one, so the plan's spelling is ambiguous there.
     */
    fun inspectPlan(plan: ModInstallPlan, roots: List<File>): List<String> =
        plan.files.filter { it.status == PlannedFileStatus.PLACED }.mapNotNull { file ->
            file.targetRelativePath.takeIf { path -> roots.any { root -> differsInCase(root, path) } }
        }

    private fun differsInCase(root: File, relativePath: String): Boolean {
        var dir = root
        for (segment in normalizeRelativePath(relativePath).split('/').filter { it.isNotEmpty() }) {
            val match = dir.list()?.firstOrNull { it.equals(segment, ignoreCase = true) } ?: return false
            if (match != segment) return true
            dir = File(dir, match)
        }
        return false
    }
}
