/*
 * Installs a Steam tool from its public branch. It gets the SteamApps handler from the running
 * service, tries to claim a free license, and fetches live app info. It then keeps only the depots
 * that have a public manifest and registers one weighted progress slot per depot in a
 * DownloadInfo. Finally it hands everything to GameDownloadService.downloadSteamApp in INSTALL
 * mode, with no previously installed manifests. Each failure along the way is raised as
 * DownloadFailedException.
 */
package app.jalmetra.service.download

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.SteamService
import app.jalmetra.utils.DownloadSpeedConfig

import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

/**
 * Downloads every depot of the Steam tool [appId] that has a public manifest
 * into [installDir], using the public branch.
 */
internal suspend fun downloadSteamToolBody(
    appId: Int,
    onProgress: (Float) -> Unit,
    installDir: String,
    scope: CoroutineScope,
) {
    val steamService = SteamService.instance
    val steamClient = steamService?.steamClient
    val apps = steamClient?.getHandler(SteamApps::class.java)
    // All three links of the chain must exist; if the service, its client or the handler is null,
    // the download stops before any network call.
    if (steamService == null || steamClient == null || apps == null) {
        throw GameDownloadService.DownloadFailedException("Steam client not available")
    }

    // The license request result is ignored; a timeout does not stop the download.
    withTimeoutOrNull(30_000) { SteamService.requestFreeLicense(appId) }

    // Both a 30 s timeout and a null result from fetchAppInfoLive fall through to the elvis and
    // end the download.
    val app = withTimeoutOrNull(30_000) {
        GameDownloadService.fetchAppInfoLive(apps, appId, true)
    } ?: throw GameDownloadService.DownloadFailedException("no app info for $appId")

    val publicDepots = app.depots.filterValues { it.manifests["public"] != null }
    if (publicDepots.isEmpty()) {
        throw GameDownloadService.DownloadFailedException("app $appId has no depot with a public manifest")
    }
    // Each depot gets its own progress slot, weighted by its public manifest size.
    val depotWeight = publicDepots.keys.mapIndexed { index, depotId -> depotId to index }.toMap()
    val info = DownloadInfo(publicDepots.size, appId, CopyOnWriteArrayList(listOf(appId)))
    publicDepots.forEach { (depotId, depotInfo) ->
        val totalBytes = depotInfo.manifests.getValue("public").size
        // A manifest reporting 0 bytes still gets weight 1, so it keeps a nonzero share of the
        // overall progress.
        info.setWeight(depotWeight.getValue(depotId), totalBytes.coerceAtLeast(1))
    }
    info.addProgressListener(onProgress)

    val speed = DownloadSpeedConfig()
    val state = GameDownloadService.downloadSteamApp(
        appId = appId,
        depots = publicDepots,
        branch = "public",
        branchPassword = null,
        installPath = installDir,
        mode = SteamDownloadMode.INSTALL,
        installedGids = emptyMap(),
        depotWeight = depotWeight,
        downloadInfo = info,
        maxDownloads = speed.maxDownloads,
        maxDecompress = speed.maxDecompress,
        scope = scope,
    )
    // downloadSteamApp can return normally while listing depots it could not obtain; any such
    // depot makes the whole tool download fail.
    if (state.unavailableDepotIds.isNotEmpty()) {
        throw GameDownloadService.DownloadFailedException(
            "app $appId depots ${state.unavailableDepotIds} unavailable",
        )
    }
    Timber.tag("GameDownloadService").i("Steam tool $appId downloaded to $installDir (depots ${publicDepots.keys})")
}
