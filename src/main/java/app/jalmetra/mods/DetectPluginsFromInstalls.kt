/*
 * Builds the Bethesda plugin list for applied mod installs, reusing enabled state and load order
 * from an existing plugins file when one is given. Each install's plugin files come from its
 * active ownership manifest, or else from a newly computed materialization plan; an error in one
 * install is logged and drops only that install. Results are deduplicated by lowercased file name
 * and install id, then sorted by existing order, plugin type rank, priority and lowercased name.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe

import java.io.File

import timber.log.Timber

internal fun detectPluginsFromInstalls(
    pluginsFile: File?,
    installs: List<ModInstall>,
    recipesByInstallId: Map<String, List<ModPlacementRecipe>>,
    ownershipByInstallId: Map<String, ModOwnershipManifest>,
    gameRootDir: File,
    winePrefix: String,
    defaultEnabled: Boolean,
    prioritiesByInstallId: Map<String, Int>,
): List<BethesdaPlugin> {
    val pluginFileExtensions = BethesdaPluginManager.pluginExtensions
    val effectiveGame = BethesdaPluginManager.gameFromPluginsFile(pluginsFile)
    val existingPlugins = pluginsFile
        ?.let { BethesdaPluginManager.readPluginEntries(it, effectiveGame) }
        .orEmpty()
    // Keys are lowercased so lookups ignore case; for duplicate names associateBy keeps the last
    // entry, and toMap below likewise keeps the last index.
    val existingByName = existingPlugins.associateBy { it.fileName.lowercase() }
    val orderByName = existingPlugins.mapIndexed { index, plugin ->
        plugin.fileName.lowercase() to index
    }.toMap()

    return installs.filter { it.status == "APPLIED" }
        .flatMap { install ->
            runCatching {
                // A manifest counts only in the ACTIVE state; any other state falls through to the
                // materialization plan as if no manifest existed.
                val activeOwnership = ownershipByInstallId[install.installId]
                    ?.takeIf { it.state == ModOwnershipState.ACTIVE }
                val fileMappings = if (activeOwnership != null) {
                    activeOwnership.files
                        .asSequence()
                        .filter { entry ->
                            entry.active &&
                                File(entry.targetPath).extension.lowercase() in pluginFileExtensions
                        }
                        .map { entry ->
                            File(install.extractedPath, entry.sourceRelativePath) to File(entry.targetPath)
                        }
                        .toList()
                } else {
                    val plan = ModMaterializer.materializationPlan(
                        install = install,
                        recipes = recipesByInstallId[install.installId].orEmpty(),
                        gameRootDir = gameRootDir,
                        winePrefix = winePrefix,
                        windowsPathsOnly = false,
                    )
                    // An incomplete plan makes check throw, which runCatching turns into a logged
                    // skip of this install.
                    check(plan.isComplete) { plan.errors.values.joinToString() }
                    plan.files
                        .filter { file -> file.target.extension.lowercase() in pluginFileExtensions }
                        .map { file -> file.source to file.target }
                }

                fileMappings.map { (source, target) ->
                    val existing = existingByName[target.name.lowercase()]
                    // Enabled state comes from the existing entry with the same name, else
                    // defaultEnabled; names missing from the plugins file get orderIndex
                    // Int.MAX_VALUE and sort after listed ones.
                    BethesdaPlugin(
                        fileName = target.name,
                        installId = install.installId,
                        modName = install.modName,
                        target = target.absolutePath,
                        enabled = existing?.enabled ?: defaultEnabled,
                        priority = prioritiesByInstallId[install.installId] ?: 0,
                        orderIndex = orderByName[target.name.lowercase()] ?: Int.MAX_VALUE,
                        source = source.absolutePath,
                    )
                }
            }.getOrElse { error ->
                Timber.w(error, "Skipping Bethesda plugin detection for Nexus install %s", install.installId)
                emptyList()
            }
        }
        .distinctBy { plugin -> plugin.fileName.lowercase() to plugin.installId }
        .sortedWith(
            compareBy<BethesdaPlugin> { it.orderIndex }
                .then(compareBy { BethesdaPluginManager.pluginTypeRank(it.fileName) })
                .then(compareBy { it.priority })
                .then(compareBy { it.fileName.lowercase() }),
        )
}
