/*
 * Collects on the IO dispatcher the raw archive entries of an install, its parsed FOMOD installer
 * and an environment snapshot, returned as a Triple. The snapshot is built only for a parsed
 * installer, using the plugin state file of a detected Bethesda game in the Wine prefix.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodEnvironmentSnapshotBuilder
import app.jalmetra.mods.FomodInstallerDetector
import app.jalmetra.mods.FomodParser
import app.jalmetra.mods.NexusModManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Loads the archive entries, the parsed FOMOD installer and its environment snapshot for the
 * NexusModsDialog entry refresh.
 */
internal suspend fun loadRefreshEntries(
    install:      ModInstall,
    libraryItem:  LibraryItem,
    gameRootDir:  File,
    winePrefix:   String,
) =
    withContext(Dispatchers.IO) {
        val extractedRoot = File(install.extractedPath)
        val moduleConfig = FomodInstallerDetector.moduleConfigFile(extractedRoot)
        // runCatching turns a parse failure into a null installer instead of an exception; a
        // missing module config also gives null.
        val installer = moduleConfig
            ?.let { file -> runCatching { FomodParser.parse(file, extractedRoot) }.getOrNull() }
        val game = BethesdaPluginManager.detectGame(libraryItem.name)
        val rawArchiveEntries = NexusModManager.archiveEntries(install)
        // No installer gives a default snapshot; no detected game or null plugin files gives a
        // null plugin path.
        val environment = installer?.let {
            val pluginTxtPath = game?.let {
                BethesdaPluginManager.pluginFiles(
                    winePrefix = winePrefix,
                    game = it,
                    gameSourceName = libraryItem.gameSource,
                )?.stateFile
            }
            FomodEnvironmentSnapshotBuilder.build(
                installer = it,
                gameName = libraryItem.name,
                gameRootDir = gameRootDir,
                runtimePluginTxtPath = pluginTxtPath,
            )
        } ?: FomodEnvironmentSnapshot()
        Triple(rawArchiveEntries, installer, environment)
    }
