/*
 * Installs the extracted helper files into a hidden subdirectory of a game's install directory and
 * reads back a game executable choice stored there. prepare requires a ready archive, overwrites
 * both copied files, and deletes game-executable.txt so an earlier choice is not picked up.
 * gameExecutable later accepts that file only as a short relative .exe path.
 */
package app.jalmetra.service.ubisoft

import java.io.File

object UbisoftHelperDeployment {
    @Synchronized
    fun prepare(filesDir: File, installDir: File) {
        if (!UbisoftHelperArchive.isReady(filesDir)) error("Ubisoft helper archive is not ready")
        val helperDir = File(installDir, ".jalmetra-ubisoft")
        // mkdir creates a single level, so installDir must already exist.
        if (!helperDir.isDirectory && !helperDir.mkdir()) error("Cannot create Ubisoft helper directory")
        UbisoftHelperArchive.stub(filesDir).copyTo(File(helperDir, "ubihost.exe"), overwrite = true)
        UbisoftHelperArchive.configFile(filesDir).copyTo(File(helperDir, "ubihost.properties"), overwrite = true)
        File(helperDir, "game-executable.txt").delete()
    }

    fun isDeployed(installDir: File): Boolean = File(installDir, ".jalmetra-ubisoft/ubihost.exe").isFile

    /**
     * Trailing backslashes are trimmed so none sits before the closing quote. Workdir "C:\G\",
     * arguments " -a " and exe "C:\G\x.exe" give "--workdir=C:\G" "C:\G\x.exe" -a, with both paths
     * quoted.
     */
    fun stubArguments(originalExeWindows: String, arguments: String, workdir: String?): String {
        val windowsWorkdir = workdir?.trimEnd('\\')?.takeIf { it.isNotEmpty() }
            ?.let { "\"--workdir=$it\" " }.orEmpty()
        val extra = if (arguments.isBlank()) "" else " ${arguments.trim()}"
        return "$windowsWorkdir\"$originalExeWindows\"$extra"
    }

    fun gameExecutable(installDir: File): String? {
        val file = File(installDir, ".jalmetra-ubisoft/game-executable.txt")
        // Missing, empty or over-240-byte files yield null.
        if (!file.isFile || file.length() !in 1L..240L) return null
        val value = file.readText().trim()
        // Only accept a relative path inside the install directory
        if (value.isEmpty() || value.startsWith('/') || value.startsWith('\\') || value.contains("..")) return null
        // Rejects drive colons, quotes, line breaks and NUL characters.
        if (value.any { it == ':' || it == '"' || it == '\r' || it == '\n' || it == '\u0000' }) return null
        return value.takeIf { it.endsWith(".exe", ignoreCase = true) }
    }
}
