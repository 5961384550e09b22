package app.jalmetra.workshop

import app.jalmetra.data.DepotInfo
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.ManifestInfo
import app.jalmetra.service.SteamService
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.SteamDownloadMode
import app.jalmetra.utils.DepotManifestFiles
import app.jalmetra.utils.DownloadSpeedConfig

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

import timber.log.Timber

/**
 * A Steam game's workshop items: the items the signed-in account subscribes to are downloaded
 * from Steam's content servers into the game's workshop folder
 * (`steamapps/workshop/content/<appId>/<itemId>`), item files that come LZMA-compressed are
 * unpacked in place, and the items are copied into the `mods` folder of each Steam settings
 * folder generated for the game, where the Steam emulator finds them.
 */
class WorkshopManager(private val appId: Int) {
    /** The game's workshop folder, under `steamapps` beside its install folder's `common`. */
    val contentDir: File
        get() = File(File(SteamService.getAppDirPath(appId)).parentFile?.parentFile, "workshop/content/$appId")

    /**
     * Downloads the subscribed items (an item whose content is already the current one is kept),
     * unpacks their LZMA files, reporting files done of all to [onProgress], and returns the ids
     * of the items that are in place.
     */
    suspend fun downloadSubscribedItems(onProgress: ((completed: Int, total: Int) -> Unit)? = null): List<Long> = coroutineScope {
        val items = SteamService.getSubscribedWorkshopItems(appId)
            .filter { (itemId, manifestId) -> downloadItem(itemId, manifestId, this) }.map { it.first }
        decompressAllLzmaFiles(this, findLzmaFiles(contentDir), Semaphore(DownloadSpeedConfig().maxDecompress.coerceAtLeast(1)), AtomicInteger(), onProgress)
        File(SteamService.getAppDirPath(appId)).walk().filter { it.isDirectory }.filter(IsGeneratedSteamSettingsDirFilter(this@WorkshopManager))
            .toList().forEach { settings ->
                items.forEach { File(contentDir, "$it").copyRecursively(File(settings, "mods/$it"), overwrite = true) }
            }
        items
    }

    /** Whether [dir] is a Steam settings folder generated for this game: `steam_settings` naming its app id in `steam_appid.txt`. */
    fun isGeneratedSteamSettingsDir(dir: File): Boolean =
        dir.name == "steam_settings" && File(dir, "steam_appid.txt").takeIf { it.isFile }?.readText()?.trim() == appId.toString()

    // An item's content is a manifest of the game's own depot.
    private suspend fun downloadItem(itemId: Long, manifestId: Long, scope: CoroutineScope): Boolean {
        val dir = File(contentDir, "$itemId").path
        val speed = DownloadSpeedConfig()
        return runCatching {
            GameDownloadService.downloadSteamApp(
                appId = appId, depots = mapOf(appId to DepotInfo(appId, manifests = mapOf("public" to ManifestInfo("public", manifestId)))),
                branch = "public", branchPassword = null, installPath = dir, mode = SteamDownloadMode.UPDATE,
                installedGids = DepotManifestFiles.installedManifests(dir).associate { (depot, gid) -> depot to gid.toULong() },
                depotWeight = mapOf(appId to 0), downloadInfo = DownloadInfo(1, appId, CopyOnWriteArrayList(listOf(appId))),
                maxDownloads = speed.maxDownloads, maxDecompress = speed.maxDecompress, scope = scope,
            ).unavailableDepotIds.isEmpty()
        }.onFailure { Timber.tag("WorkshopManager").w(it, "Workshop item %d of %d not downloaded", itemId, appId) }.getOrDefault(false)
    }
}
