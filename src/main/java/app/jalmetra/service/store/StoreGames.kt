package app.jalmetra.service.store

import app.jalmetra.data.DownloadInfo

import java.util.concurrent.ConcurrentHashMap

/**
 * The games of the store connectors and their running installs. Only the download registry
 * that [StoreDownloadService] watches stands here so far; the library, lookup and install
 * members come with the store connectors' own work.
 */
object StoreGames {
    /** Install jobs by app id; an entry leaves the map when its job ends. */
    val downloads = ConcurrentHashMap<Int, DownloadInfo>()

    /** The installs still running, which keep [StoreDownloadService] in the foreground. */
    val activeDownloads: Map<Int, DownloadInfo>
        get() = downloads.filterValues { it.isActive }
}
