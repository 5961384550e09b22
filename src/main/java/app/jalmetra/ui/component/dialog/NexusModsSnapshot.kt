/*
 * Builds a diagnostics snapshot for the enabled mods of one library item. The profile states are
 * made sure to exist first, because the enabled and priority maps come from them. Those maps, each
 * install's recipes and its stored ownership records then feed both the conflict analysis and the
 * Bethesda plugin detection. Master and asset diagnostics run only on the detected plugins, and
 * only for recognised Bethesda games.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModConflictAnalyzer
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.NexusModManager
import java.io.File

internal suspend fun loadModSnapshot(
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    gameRootDir: File,
    winePrefix: String,
    installsState: State<List<ModInstall>>,
): ModDiagnosticsSnapshot {
    // When no profile is passed in, one is ensured for the item's appId.
    val profile = activeProfile ?: ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
    // The installs list is read once, so later changes to the state do not reach this snapshot.
    val installs = installsState.value
    val placeableInstalls = installs.filter(ModInstall::canPlaceFiles)
    // States are ensured only for installs that can place files.
    val states = ModProfileManager.ensureStatesForInstalls(dao, profile, placeableInstalls)
    val enabledByInstall = states.associate { it.installId to it.enabled }
    val enabledInstalls = placeableInstalls.filter { it.isEnabledInProfile(enabledByInstall) }
    val priorityByInstall = states.associate { it.installId to it.priority }
    // Recipes are loaded with one DAO call per enabled install, and disabled installs get no
    // entry.
    val recipesByInstall =
        enabledInstalls.associate { install ->
            install.installId to dao.getRecipesForInstall(install.installId)
        }
    val cache = NexusModManager.cacheRoot(context, libraryItem.appId)
    // Installs with no stored ownership record are left out of the map rather than mapped to null.
    val ownershipByInstall =
        enabledInstalls
            .mapNotNull { install -> ModOwnershipStore.read(cache, install.installId)?.let { install.installId to it } }
            .toMap()
    val conflicts =
        ModConflictAnalyzer.analyze(
            enabledInstalls,
            recipesByInstall,
            priorityByInstall,
            gameRootDir,
            winePrefix,
            ownershipByInstall,
        )
    // A null gameDef marks a game that is not a Bethesda game, and plugins, masters and assets are
    // then all empty.
    val gameDef = BethesdaPluginManager.detectGame(libraryItem.name)
    val files =
        gameDef?.let { BethesdaPluginManager.pluginFiles(winePrefix, it, libraryItem.gameSource) }
    val plugins =
        gameDef?.let {
            BethesdaPluginManager.detectPlugins(
                enabledInstalls,
                recipesByInstall,
                priorityByInstall,
                gameRootDir,
                winePrefix,
                files?.stateFile,
                ownershipByInstall,
            )
        }.orEmpty()
    // An install counts as missing recipes when its recipe list is absent or empty.
    val missingRecipeInstallIds =
        enabledInstalls.filter { recipesByInstall[it.installId].orEmpty().isEmpty() }.map { it.installId }.toSet()
    // Needs the plugins detected above, so it must run after them.
    val masters =
        gameDef?.let {
            BethesdaPluginManager.diagnosePluginMasters(plugins, it, gameRootDir, files?.stateFile)
        }.orEmpty()
    val assets =
        if (gameDef == null) {
            emptyList()
        } else {
            BethesdaPluginManager.diagnosePluginAssets(plugins)
        }
    return ModDiagnosticsSnapshot(conflicts, missingRecipeInstallIds, gameDef, plugins, masters, assets)
}
