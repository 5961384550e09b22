package app.jalmetra.utils

import java.io.File
import java.util.Locale

/**
 * Maps an Epic install manifest's prerequisite to the components it needs.
 * Pure and stateless.
 */
object EpicRedistPrereqs {

    // UE bootstrap: the "prerequisite" is a bundle that installs the Visual C++ runtime,
    // DirectX, and XAudio.
    private val UNREAL_SETUP = listOf("ue4prereqsetup", "ueprereqsetup")

    // Plain Visual C++ runtime: the version comes from the year in the name; anything
    // else gets the current runtime.
    private const val DEFAULT_VC = "vcrun2022"

    /**
     * The components needed for one redist, matched on [prereqName] and [prereqPath].
     */
    fun componentsFor(prereqName: String, prereqPath: String): Set<String> {
        val name = prereqName.lowercase(Locale.ROOT)
        // Lowercased with Locale.ROOT so that matching doesn't depend on the device locale. Name
        // and path are joined so a rule can match either one.
        val path = prereqPath.replace('\\', '/').lowercase(Locale.ROOT)
        val token = "$name $path"

        return when {
            // The first match wins. An Unreal prerequisite bundle gets the full set even when its
            // path also contains vcredist.
            UNREAL_SETUP.any { it in token } -> setOf(DEFAULT_VC, "direct3d", "xaudio")
            "unreal engine" in name && "prerequisite" in name -> setOf(DEFAULT_VC, "direct3d", "xaudio")
            "vcredist" in path || "vc_redist" in path || "visual c++" in name ->
                setOf(VcRedistYears.findIn(token) ?: DEFAULT_VC)
            // DirectX installers get the same DirectX/XAudio pair as the Unreal Engine rule above.
            "dxsetup" in path || "directx" in token -> setOf("direct3d", "xaudio")
            else -> emptySet()
        }
    }

    /**
     * Resolve the components. With no name and no path, the non-blank [prereqIds] are
     * reported as unmapped; otherwise an empty `components` result reports the name
     * (or the path when the name is blank) as unmapped.
     */
    fun map(prereqIds: Collection<String>, prereqName: String, prereqPath: String): RedistMapping =
        if (prereqName.isBlank() && prereqPath.isBlank()) {
            RedistMapping(emptySet(), prereqIds.filter { it.isNotBlank() })
        } else {
            val components = componentsFor(prereqName, prereqPath)
            // The both-blank case is handled above, so the reported entry is never blank.
            val unmapped = if (components.isEmpty()) listOf(prereqName.ifBlank { prereqPath }) else emptyList()
            RedistMapping(components, unmapped)
        }

    /**
     * The installer inside an already-downloaded game folder, resolved by
     * [RedistPaths.resolve]; null when [prereqPath] is blank or points to no file.
     */
    fun installerFor(gameDir: File, prereqPath: String): File? {
        if (prereqPath.isBlank()) return null
        // A path that resolves to a directory or to nothing gives null.
        return RedistPaths.resolve(gameDir, prereqPath)?.takeIf(File::isFile)
    }

    /**
     * The install plan for one manifest: the components to install, plus the installer
     * found on disk (if any).
     */
    fun plan(gameDir: File, prereqIds: Collection<String>, prereqName: String, prereqPath: String): RedistPlan {
        val mapping = map(prereqIds, prereqName, prereqPath)
        // Installers are only looked up for mapped prerequisites, so an unmapped one never brings
        // an installer.
        val installers = if (mapping.components.isEmpty()) emptyList() else listOfNotNull(installerFor(gameDir, prereqPath))
        return RedistPlan(mapping.components, installers, mapping.unmapped)
    }
}
