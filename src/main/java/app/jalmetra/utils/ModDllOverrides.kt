package app.jalmetra.utils

import java.io.File

/**
 * The DLL overrides that mods need beside a game's executable, which start from where that
 * executable lies on the host.
 */
object ModDllOverrides {
    /**
     * The host file of [executablePath]: a Windows path on one of the container's [drives] (by
     * letter; C is [driveC]) or, without a drive letter, a path on drive A (the game's folder).
     * Null when it names no file.
     */
    fun resolveExecutable(executablePath: String, drives: Map<String, File>, driveC: File): File? {
        val path = executablePath.trim().replace('\\', '/')
        if (path.isEmpty()) return null
        val lettered = path.length >= 2 && path[1] == ':' && path[0].isLetter()
        val letter = if (lettered) path[0].uppercase() else "A"
        val root = if (letter == "C") driveC else drives.entries.firstOrNull { it.key.equals(letter, true) }?.value ?: return null
        return RedistPaths.resolve(root, if (lettered) path.substring(2) else path)?.takeIf { it.isFile }
    }
}
