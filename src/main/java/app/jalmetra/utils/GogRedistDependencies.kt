package app.jalmetra.utils

import java.io.File
import java.util.Locale

/** The components and installers of the redistributables a GOG build depends on. */
object GogRedistDependencies {
    /** The components of [dependencies], with the installers in their `_CommonRedist` folders of [gameDir]. */
    fun plan(gameDir: File, dependencies: List<String>): RedistPlan {
        val components = LinkedHashSet<String>()
        val installers = ArrayList<File>()
        val unmapped = ArrayList<String>()
        for (dependency in dependencies) {
            val mapped = componentsOf(dependency)
            if (mapped.isEmpty()) {
                unmapped += dependency
                continue
            }
            components += mapped
            RedistPaths.child(gameDir, "_CommonRedist")?.let { RedistPaths.child(it, dependency) }
                ?.let { installers += RedistPaths.installersIn(it) }
        }
        return RedistPlan(components, installers, unmapped)
    }

    /** The components a redistributable's name stands for: Visual C++ by its year, DirectX, OpenAL. */
    internal fun componentsOf(name: String): Set<String> {
        val token = name.lowercase(Locale.ROOT)
        return when {
            "msvc" in token || "vcredist" in token || "vc_redist" in token -> setOf(VcRedistYears.findIn(token) ?: "vcrun2022")
            "directx" in token || "dxsetup" in token -> setOf("direct3d", "xaudio")
            "openal" in token || "oalinst" in token -> setOf("openal")
            else -> emptySet()
        }
    }
}
