package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.enums.Marker
import app.jalmetra.service.SteamService
import com.caltania.container.Container
import `in`.dragonbra.javasteam.enums.EDepotFileFlag
import `in`.dragonbra.javasteam.types.DepotManifest
import timber.log.Timber
import java.io.File
import java.util.Locale

/**
 * Runs a `runprocess` step from a Steam install script, but only when the program it names is one
 * of [KNOWN_STEPS].
 *
 * The scripts looked at are the one named in AppInfo (or `installscript.vdf`) plus any file the
 * installed depot manifests flag as an install script. Once nothing is found to run, a marker is
 * written so the step no longer applies to that game directory.
 */
object KnownInstallScriptStep : PreInstallStep {

    // A runprocess belongs to this step only when its executable has one of these names.
    // Matched by file name, case-insensitively, not by path.
    private val KNOWN_STEPS = setOf("install_pspc_sdk_runtime.bat")

    override val marker: Marker = Marker.KNOWN_INSTALL_SCRIPT_RUN
    override val viaShell: Boolean = false

    override fun appliesTo(container: Container, gameSource: GameSource, gameDirPath: String): Boolean =
        gameSource == GameSource.STEAM && !MarkerUtils.hasMarker(gameDirPath, marker)

    override fun buildCommand(
        container: Container,
        appId: String,
        gameSource: GameSource,
        gameDir: File,
        gameDirPath: String,
    ): String? {
        val scripts = installScripts(gameDir, appInfoScriptName(container))
        // Only the first qualifying step runs: scripts keep the order above, then steps keep their
        // order within each script.
        val step = knownSteps(scripts, gameDir).firstOrNull()
        if (step == null) {
            // Nothing known to run: mark the directory so this is not retried, and log why the
            // first time only.
            if (MarkerUtils.addMarker(gameDirPath, marker)) explainAbsence(gameDir, scripts)
            return null
        }

        val args = step.command.orEmpty()
        // The path is quoted so spaces survive; arguments follow unquoted, e.g. C:/g/x.bat with /q
        // gives "C:/g/x.bat" /q.
        return if (args.isEmpty()) "\"${step.path}\"" else "\"${step.path}\" $args"
    }

    // Files the depot manifests on disk flag as install scripts.
    private fun flaggedInstallScripts(gameDir: File): List<String> {
        return DepotManifestFiles.installedManifests(gameDir.absolutePath)
            .flatMap { (depotId, manifestId) ->
                val file = DepotManifestFiles.manifestFile(gameDir.absolutePath, depotId, manifestId)
                // Manifests recorded as installed but absent on disk are skipped.
                if (!file.isFile) return@flatMap emptyList()
                // An unreadable manifest is logged and contributes no names instead of failing the
                // whole step.
                runCatching { DepotManifest.loadFromFile(file.absolutePath) }
                    .onFailure { Timber.tag("KnownInstallScriptStep").w(it, "Could not read manifest ${file.name}") }
                    .getOrNull()
                    ?.files
                    .orEmpty()
                    .filter { it.flags.contains(EDepotFileFlag.InstallScript) }
                    .map { it.fileName }
            }
    }

    /** Runnable steps from the scripts whose program is known, exists on disk and is not 32-bit only. */
    private fun knownSteps(
        scripts: List<File>,
        gameDir: File,
    ): List<SteamInstallScriptRegistry.RunProcessStep> {
        return scripts
            .flatMap { script ->
                runCatching { SteamInstallScriptRegistry.parseRunProcessSteps(script.readText(), script, gameDir) }
                    .onFailure { Timber.w(it, "Failed to read ${script.absolutePath}") }
                    .getOrDefault(emptyList())
            }
            .filter { step ->
                val file = step.file ?: return@filter false
                file.isFile &&
                    file.name.lowercase(Locale.ROOT) in KNOWN_STEPS &&
                    step.requires64BitWindows != false
            }
    }

    /**
     * Install scripts found below [gameDir]: the AppInfo name (or `installscript.vdf`) first, then
     * those flagged by the depot manifests, without duplicates.
     */
    internal fun installScripts(gameDir: File, appInfoScript: String?): List<File> {
        // A null or blank AppInfo name falls back to installscript.vdf; the linked set keeps that
        // name first and drops exact repeats.
        val candidates = linkedSetOf(appInfoScript.orEmpty().trim().ifEmpty { "installscript.vdf" })
        candidates += flaggedInstallScripts(gameDir)

        // Names differing only in case or separators resolve to the same file, so duplicates are
        // removed by path.
        return candidates
            .mapNotNull { resolveBelow(gameDir, it) }
            .distinctBy { it.absolutePath }
    }

    /**
     * Resolve a name from a manifest or from a `.vdf` to a real file, walking the path one
     * component at a time through directory listings and comparing names without case.
     * `.` and `..` components are rejected.
     */
    internal fun resolveBelow(root: File, relative: String): File? {
        val parts = relative.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        var current: File = root
        for (part in parts) {
            if (part == "." || part == "..") return null
            // A null listing (not a directory, or unreadable) ends resolution; among names
            // differing only in case, the first listed wins.
            val entry = current.listFiles()?.firstOrNull { it.name.equals(part, ignoreCase = true) }
                ?: return null
            current = entry
        }
        // A path ending at a directory yields null, including an empty name that never leaves
        // root.
        return current.takeIf { it.isFile }
    }

    private fun appInfoScriptName(container: Container): String? =
        runCatching {
            // Any failure looking up the app falls back to the default script name.
            SteamService.getAppInfoOf(ContainerUtils.extractGameIdFromContainerId(container.id))?.installScript
        }.getOrNull()

    private fun explainAbsence(gameDir: File, scripts: List<File>) {
        val reason = if (scripts.isEmpty()) {
            "no install script at ${gameDir.absolutePath}: none flagged by its depot manifests, none at the root"
        } else {
            "${
                scripts.joinToString { it.absolutePath }
            } name none of ${KNOWN_STEPS.joinToString(" or ")}, or the program named is not on disk"
        }
        Timber.tag("KnownInstallScriptStep").i("nothing to run: %s", reason)
    }
}
