package app.jalmetra.service.store

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.StoreGame

import java.util.concurrent.ConcurrentHashMap

/**
 * The games of the store connectors and their running installs. The download registry that
 * [StoreDownloadService] watches and the in-memory mirror of the store-game table with its
 * lookup stand here so far; the library refresh and install members come with the store
 * connectors' own work.
 */
object StoreGames {
    /** The store-game table by app id, as last mirrored from the database; empty until it is. */
    @Volatile
    var byAppId: Map<Int, StoreGame> = emptyMap()

    /** The game with this app id, from the mirror; null when it has none. */
    fun game(appId: Int): StoreGame? = byAppId[appId]

    /** Install jobs by app id; an entry leaves the map when its job ends. */
    val downloads = ConcurrentHashMap<Int, DownloadInfo>()

    /** The installs still running, which keep [StoreDownloadService] in the foreground. */
    val activeDownloads: Map<Int, DownloadInfo>
        get() = downloads.filterValues { it.isActive }
}
