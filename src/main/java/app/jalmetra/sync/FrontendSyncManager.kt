package app.jalmetra.sync

import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.store.StoreGames
import app.jalmetra.utils.CustomGameScanner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps a folder per store (or for the custom games) with one shortcut file per installed game, so
 * that an outside frontend can list and start them. A shortcut is named after the game, ends in
 * the store's [extensionFor], and holds the game's app id ("STEAM_440").
 */
object FrontendSyncManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The shortcut files' extension for [source], with its dot: ".steam", ".gog". */
    fun extensionFor(source: GameSource): String = ".${source.name.lowercase()}"

    /**
     * Makes [directory] the sync folder of [source] ("" stops syncing it). With [migrate], the
     * shortcuts in the old folder move to the new one.
     */
    fun changeDirectory(source: GameSource, directory: String, migrate: Boolean) {
        val old = PrefManager.getFrontendSyncDir(source)
        if (migrate && old.isNotEmpty() && directory.isNotEmpty() && old != directory) {
            val ext = extensionFor(source)
            val target = File(directory).apply { mkdirs() }
            File(old).listFiles { file -> file.isFile && file.name.endsWith(ext) }?.forEach { file ->
                val moved = File(target, file.name)
                if (!file.renameTo(moved)) {
                    file.copyTo(moved, overwrite = true)
                    file.delete()
                }
            }
        }
        PrefManager.setFrontendSyncDir(source, directory)
    }

    /** Rewrites every sync folder in the background: a shortcut per installed game, no stale ones. */
    fun resyncAll() {
        scope.launch {
            for (source in GameSource.entries) {
                val dir = PrefManager.getFrontendSyncDir(source).takeIf { it.isNotEmpty() } ?: continue
                try {
                    sync(File(dir), extensionFor(source), installedGames(source))
                } catch (e: Exception) {
                    Timber.w(e, "Frontend sync of $source failed")
                }
            }
        }
    }

    /** Writes [games] (app id to name) as shortcuts into [dir] and deletes the other shortcuts. */
    internal fun sync(dir: File, ext: String, games: Map<String, String>) {
        dir.mkdirs()
        val wanted = games.entries.groupBy { (appId, name) -> fileName(name, appId) }
            .flatMap { (base, group) ->
                group.map { (appId, _) -> (if (group.size > 1) fileName("$base ($appId)", appId) else base) + ext to appId }
            }
            .toMap()
        dir.listFiles { file -> file.isFile && file.name.endsWith(ext) && file.name !in wanted }?.forEach { it.delete() }
        wanted.forEach { (name, appId) -> File(dir, name).writeText(appId) }
    }

    /** The installed games of [source], app id to name. */
    private suspend fun installedGames(source: GameSource): Map<String, String> =
        when (source) {
            GameSource.STEAM -> SteamService.instance?.appInfoDao?.getAll().orEmpty().filter { it.isDownloaded }
                .associate { "STEAM_${it.id}" to (SteamService.getAppInfoOf(it.id)?.name?.ifEmpty { null } ?: it.id.toString()) }
            GameSource.GOG -> GOGService.instance?.gogManager?.gogGameDao?.getInstalledGames().orEmpty()
                .associate { "GOG_${it.id}" to it.title }
            GameSource.EPIC -> EpicService.instance?.epicManager?.getInstalledGames().orEmpty().filter { !it.isDLC }
                .associate { "EPIC_${it.id}" to it.title }
            GameSource.AMAZON -> AmazonService.instance?.amazonManager?.amazonGameDao?.getAllAsList().orEmpty().filter { it.isInstalled }
                .associate { "AMAZON_${it.appId}" to it.title }
            GameSource.CUSTOM_GAME -> CustomGameScanner.scanAsLibraryItems().associate { it.appId to it.name }
            else -> StoreGames.byAppId.values.filter { it.isInstalled && it.source.equals(source.name, ignoreCase = true) }
                .associate { "${source.name}_${it.productId}" to it.title.ifEmpty { it.productId } }
        }

    // Characters that file systems refuse give way to spaces; a game without a name is named by its id.
    private fun fileName(name: String, appId: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifEmpty { appId }
}
