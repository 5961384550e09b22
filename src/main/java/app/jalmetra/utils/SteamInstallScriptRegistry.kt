package app.jalmetra.utils

import com.caltania.core.WineRegistryEditor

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

    /** A Visual C++ runtime version (14.38.32986.0), as its DLLs' file version gives it. */
    data class VcRuntimeVersion(val major: Int, val minor: Int, val build: Int, val revision: Int) : Comparable<VcRuntimeVersion> {
        override fun compareTo(other: VcRuntimeVersion): Int =
            compareValuesBy(this, other, { it.major }, { it.minor }, { it.build }, { it.revision })

        companion object {
            /** The version of a PE fixed file version (16 bits a part, major first). */
            fun fromFileVersion(version: Long): VcRuntimeVersion = VcRuntimeVersion(
                ((version ushr 48) and 0xFFFF).toInt(), ((version ushr 32) and 0xFFFF).toInt(),
                ((version ushr 16) and 0xFFFF).toInt(), (version and 0xFFFF).toInt(),
            )
        }
    }

    /**
     * Records [version] as the Visual C++ 2015-2022 runtime of the Wine prefix [prefixDir], where
     * its installers and the install scripts' run keys look for it (`VC\Runtimes` of Visual Studio
     * 14.0, x64 and x86), unless a newer one is recorded there.
     */
    fun raiseVcRuntimeVersion(prefixDir: File, version: VcRuntimeVersion) {
        WineRegistryEditor(File(prefixDir, "system.reg")).use { registry ->
            registry.setCreateKeyIfNotExist(true)
            for (key in VC_RUNTIME_KEYS) {
                val recorded = VcRuntimeVersion(
                    registry.getDwordValue(key, "Major") ?: 0, registry.getDwordValue(key, "Minor") ?: 0,
                    registry.getDwordValue(key, "Bld") ?: 0, registry.getDwordValue(key, "Rbld") ?: 0,
                )
                if (recorded >= version) continue
                registry.setDwordValue(key, "Installed", 1)
                registry.setDwordValue(key, "Major", version.major)
                registry.setDwordValue(key, "Minor", version.minor)
                registry.setDwordValue(key, "Bld", version.build)
                registry.setDwordValue(key, "Rbld", version.revision)
                registry.setStringValue(key, "Version", "v${version.major}.${version.minor}.${version.build}.00")
            }
        }
    }

    private val VC_RUNTIME_KEYS = listOf(
        "Software\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x64",
        "Software\\Wow6432Node\\Microsoft\\VisualStudio\\14.0\\VC\\Runtimes\\x86",
    )

    private fun KeyValue.child(name: String): KeyValue? = children.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
