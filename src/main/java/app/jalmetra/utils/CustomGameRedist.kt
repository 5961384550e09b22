package app.jalmetra.utils

import java.io.File

/**
 * The redistributables a custom game's folder ships: the installers in its `_CommonRedist` and
 * `Redist` folders (one level down too), with the components their names stand for.
 */
object CustomGameRedist {
    fun resolve(gameDir: File): RedistPlan {
        val installers = listOf("_CommonRedist", "Redist").mapNotNull { RedistPaths.child(gameDir, it) }
            .flatMap { dir -> RedistPaths.installersIn(dir) + dir.listFiles().orEmpty().filter { it.isDirectory }.flatMap(RedistPaths::installersIn) }
        val components = LinkedHashSet<String>()
        val unmapped = ArrayList<String>()
        for (installer in installers) {
            val mapped = GogRedistDependencies.componentsOf(installer.name)
            if (mapped.isEmpty()) unmapped += installer.name else components += mapped
        }
        return RedistPlan(components, installers, unmapped)
    }
}
