package app.jalmetra.utils

import `in`.dragonbra.javasteam.types.KeyValue

import java.io.File

/**
 * The `Run Process` steps of Steam install scripts (`installscript.vdf`): the redistributable
 * installers a game ships, each with the registry key that tells when it already ran, its
 * command line and its operating-system requirements. `%INSTALLDIR%` in a script is the game's
 * install folder, drive A of its container.
 */
object SteamInstallScriptRegistry {
    /**
     * One program of a `Run Process` entry: [file] on disk (null when it is missing), [path] as
     * Windows sees it, its [command] arguments, [requires64BitWindows] from `Is64BitWindows`
     * (null when the script does not say), the text of its `HasRunKey` and the pairs of its
     * `Requirement_OS` block.
     */
    data class RunProcessStep(
        val file: File?,
        val path: String,
        val command: String?,
        val requires64BitWindows: Boolean?,
        val hasRunKey: String?,
        val requirementOs: List<Pair<String, String>>,
    )

    /** The steps of the install script [text] (read from [script]), their programs resolved below [gameDir]. */
    fun parseRunProcessSteps(text: String, script: File, gameDir: File): List<RunProcessStep> {
        val root = KeyValue.loadFromString(text) ?: error("not a KeyValues text: ${script.path}")
        val runProcess = root.children.firstOrNull { it.name.equals("Run Process", ignoreCase = true) }
            ?: return emptyList()
        return runProcess.children.flatMap { entry ->
            val requirements = entry.child("Requirement_OS")?.children.orEmpty().map { it.name to it.value.orEmpty() }
            val is64 = requirements.firstOrNull { it.first.equals("Is64BitWindows", ignoreCase = true) }?.second
            // "process 1", "process 2" ... each with the "command N" of the same number.
            entry.children.filter { it.name.startsWith("process", ignoreCase = true) }.map { process ->
                val number = process.name.substring("process".length).trim()
                val relative = process.value.orEmpty().replace("%INSTALLDIR%", "", ignoreCase = true).trimStart('\\', '/')
                RunProcessStep(
                    file = RedistPaths.resolve(gameDir, relative)?.takeIf { it.isFile },
                    path = "A:\\" + relative.replace('/', '\\'),
                    command = entry.child("command $number")?.value,
                    requires64BitWindows = is64?.let { it == "1" },
                    hasRunKey = entry.child("HasRunKey")?.value,
                    requirementOs = requirements,
                )
            }
        }
    }

    /**
     * The steps of the game's install script: [installScript] (its name as the app's product info
     * gives it) or `installscript.vdf`, below [gameDir]; none when there is no readable script.
     */
    fun runProcessSteps(gameDir: File, installScript: String?): List<RunProcessStep> {
        val name = installScript?.trim().orEmpty().ifEmpty { "installscript.vdf" }
        val script = RedistPaths.resolve(gameDir, name)?.takeIf { it.isFile } ?: return emptyList()
        return runCatching { parseRunProcessSteps(script.readText(), script, gameDir) }.getOrDefault(emptyList())
    }

    private fun KeyValue.child(name: String): KeyValue? = children.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
