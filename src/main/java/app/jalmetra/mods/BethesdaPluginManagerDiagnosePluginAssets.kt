/*
 * Runs on the IO dispatcher and, for each enabled managed plugin, collects the deployed plugin
 * file and source sidecars missing beside the deployed target, returning one issue per plugin with
 * anything missing.
 */
package app.jalmetra.mods

internal suspend fun diagnosePluginAssets(
    managedPlugins: List<BethesdaPlugin>,
): List<BethesdaPluginAssetIssue> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    managedPlugins.filter { it.enabled }.mapNotNull { plugin ->
        val source = BethesdaPluginManager.pluginSourceFile(plugin)
        val deployed = java.io.File(plugin.target)
        buildList {
            if (!deployed.isFile) add(plugin.fileName)
            BethesdaPluginManager.sourcePluginSidecars(source).forEach { sourceSidecar ->
                val deployedSidecar = ModTargetResolver.resolveWithin(deployed.parentFile ?: return@forEach, sourceSidecar.name)
                if (deployedSidecar != null && !deployedSidecar.isFile) add(sourceSidecar.name)
            }
        }.distinctBy { it.lowercase(java.util.Locale.ROOT) }
            .takeIf { it.isNotEmpty() }
            ?.let { BethesdaPluginAssetIssue(plugin, it) }
    }
}
