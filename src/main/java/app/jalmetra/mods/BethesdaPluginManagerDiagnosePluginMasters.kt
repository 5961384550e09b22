/*
 * Runs on the IO dispatcher and checks each enabled managed plugin's master list against the load
 * order and game data. It builds lowercase name sets of active and available plugins from the
 * plugins file, the managed list, base game plugins and data folder files, plus position maps from
 * the plugins file and managed list. Then it reports masters that are missing, disabled or placed
 * after the plugin.
 */
package app.jalmetra.mods

internal suspend fun diagnosePluginMasters(
    pluginsFile: java.io.File?,
    managedPlugins: List<BethesdaPlugin>,
    gameRootDir: java.io.File?,
    game: BethesdaGame,
): List<BethesdaPluginDependencyIssue> = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    val sourcePlugins = if (pluginsFile != null) {
        BethesdaPluginManager.readPluginEntries(pluginsFile, game)
    } else {
        emptyList()
    }
    val managedNames = managedPlugins.map { it.fileName.lowercase(java.util.Locale.ROOT) }.toSet()
    // With no game root, both the base game list and the data folder scan are empty.
    val baseGamePlugins = gameRootDir?.let {
        BethesdaPluginManager.baseGamePlugins(game, it, managedNames)
    }.orEmpty()
    val availableFiles = gameRootDir?.let { BethesdaPluginManager.pluginFilesInGameData(game, it) }.orEmpty()
    // Base game plugins always count as active, while plugins file and managed entries count only
    // when enabled.
    val activeNames = buildSet {
        sourcePlugins.filter { it.enabled }.forEach { add(it.fileName.lowercase(java.util.Locale.ROOT)) }
        managedPlugins.filter { it.enabled }.forEach { add(it.fileName.lowercase(java.util.Locale.ROOT)) }
        baseGamePlugins.forEach { add(it.lowercase(java.util.Locale.ROOT)) }
    }
    // Every entry counts here whether enabled or not, plus any plugin file in the data folder, so
    // a master present but not enabled lands in inactiveMasters rather than unavailableMasters.
    val availableNames = buildSet {
        sourcePlugins.forEach { add(it.fileName.lowercase(java.util.Locale.ROOT)) }
        managedPlugins.forEach { add(it.fileName.lowercase(java.util.Locale.ROOT)) }
        baseGamePlugins.forEach { add(it.lowercase(java.util.Locale.ROOT)) }
        availableFiles.forEach { add(it.name.lowercase(java.util.Locale.ROOT)) }
    }
    // If a name repeats, toMap keeps its last index.
    val sourceIndex = sourcePlugins.mapIndexed { index, plugin ->
        plugin.fileName.lowercase(java.util.Locale.ROOT) to index
    }.toMap()
    val managedIndex = managedPlugins.mapIndexed { index, plugin ->
        plugin.fileName.lowercase(java.util.Locale.ROOT) to index
    }.toMap()

    managedPlugins.filter { it.enabled }.mapNotNull { plugin ->
        val masters = BethesdaPluginManager.readPluginMasters(BethesdaPluginManager.pluginSourceFile(plugin))
        // A plugin that declares no masters never yields an issue.
        if (masters.isEmpty()) return@mapNotNull null

        val unavailableMasters = masters.filterNot { it.lowercase(java.util.Locale.ROOT) in availableNames }
        val inactiveMasters = masters.filter {
            val lower = it.lowercase(java.util.Locale.ROOT)
            // Requiring availability keeps this list disjoint from unavailableMasters.
            lower in availableNames && lower !in activeNames
        }
        // The plugins file position wins over the managed list position, and a plugin in neither
        // gets Int.MAX_VALUE, so none of its masters can be later.
        val selfIndex = sourceIndex[plugin.fileName.lowercase(java.util.Locale.ROOT)]
            ?: managedIndex[plugin.fileName.lowercase(java.util.Locale.ROOT)]
            ?: Int.MAX_VALUE
        val laterMasters = masters.filter {
            val masterIndex = sourceIndex[it.lowercase(java.util.Locale.ROOT)]
                ?: managedIndex[it.lowercase(java.util.Locale.ROOT)]
                ?: return@filter false
            // For example, a plugin at index 2 with a master at index 5 reports that master as
            // later.
            masterIndex > selfIndex
        }
        if (unavailableMasters.isEmpty() && inactiveMasters.isEmpty() && laterMasters.isEmpty()) {
            null
        } else {
            BethesdaPluginDependencyIssue(
                plugin = plugin,
                masters = masters,
                unavailableMasters = unavailableMasters,
                inactiveMasters = inactiveMasters,
                laterMasters = laterMasters,
            )
        }
    }
}
