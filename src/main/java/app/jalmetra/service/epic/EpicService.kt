package app.jalmetra.service.epic

import android.content.Context
import android.content.Intent
import android.os.IBinder

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GameSource
import app.jalmetra.enums.Marker
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.utils.MarkerUtils

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * The Epic Games service: runs the Epic library, downloads and overlay through the app-wide
 * [EpicManager], [EpicDownloadManager] and [EpicOverlayManager]; while it runs, [instance]
 * reaches them from anywhere in the app. Each start reads the signed-in account's library.
 */
@AndroidEntryPoint
class EpicService : Hilt_EpicService() {
    @Inject
    lateinit var epicManager: EpicManager

    @Inject
    lateinit var epicDownloadManager: EpicDownloadManager

    @Inject
    lateinit var epicOverlayManager: EpicOverlayManager

    /** The library sync and the downloads; they end with the service. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (EpicAuthManager.isLoggedIn(this)) scope.launch {
            epicManager.refreshLibrary(this@EpicService)
                .onFailure { Timber.tag("Epic").w(it, "Epic library could not be read") }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        scope.cancel()
        super.onDestroy()
    }

    // Started, not bound.
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The running service, or null when it is not running. */
        @Volatile
        var instance: EpicService? = null
            private set

        @JvmName("currentInstance")
        fun getInstance(): EpicService? = instance

        /** Starts the service, which reads the library when an account is signed in. */
        fun start(context: Context) {
            runCatching { context.startService(Intent(context, EpicService::class.java)) }
                .onFailure { Timber.tag("Epic").w(it, "Epic service could not start") }
        }

        /** The Epic game with this app id ("EPIC_<id>"); null when there is none or the service is not running. */
        fun getEpicGameOf(appId: Int): EpicGame? =
            runBlocking { instance?.epicManager?.getGameById(appId) }

        /** The DLCs of the game [appId]; empty when the service is not running. */
        fun getDLCForGame(appId: Int): List<EpicGame> =
            runBlocking { instance?.epicManager?.getDLCForGame(appId) }.orEmpty()

        /** Reads the account's library again; the count of items written. */
        suspend fun refreshLibrary(context: Context): Result<Int> {
            val service = instance ?: return Result.failure(IllegalStateException("Epic service is not running"))
            return service.epicManager.refreshLibrary(context)
        }

        /** The sizes of the game's Live build; zeros when they can't be read. */
        suspend fun fetchManifestSizes(context: Context, appId: Int): EpicDownloadManager.ManifestSizes {
            val service = instance ?: return EpicDownloadManager.ManifestSizes(0L, 0L)
            val game = service.epicManager.getGameById(appId) ?: return EpicDownloadManager.ManifestSizes(0L, 0L)
            return runCatching { service.epicDownloadManager.fetchManifestSizes(game) }
                .onFailure { Timber.tag("Epic").w(it, "No manifest sizes for ${game.appName}") }
                .getOrDefault(EpicDownloadManager.ManifestSizes(0L, 0L))
        }

        /** Whether a stopped download of the game left files behind to resume from. */
        fun hasPartialDownload(context: Context, appId: Int): Boolean {
            val game = getEpicGameOf(appId) ?: return false
            return MarkerUtils.hasMarker(game.installPath.ifEmpty { EpicConstants.getGameInstallPath(context, game.appName) }, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
        }

        /**
         * Queues the install of the games [appIds] (a game and its DLCs, base game first) into the
         * base game's folder; null when the service is not running or the library has no such game.
         */
        fun downloadGame(context: Context, appIds: List<Int>): GameDownloadService.QueuedDownload? {
            val service = instance ?: return null
            val base = appIds.mapNotNull { getEpicGameOf(it) }.firstOrNull { !it.isDLC } ?: return null
            val installDir = File(base.installPath.ifEmpty { EpicConstants.getGameInstallPath(context, base.appName) })
            return GameDownloadService.registerDownload(context, GameSource.EPIC, base.id.toString()) { ctx ->
                GameDownloadService.launchDownload(ctx, service.scope, GameSource.EPIC, base.id.toString(), base.id, base.title, installDir) { info ->
                    // Read again when the download starts, as a resumed download may start much later.
                    val games = appIds.mapNotNull { getGameForDownload(service, it) }.sortedBy { it.isDLC }
                    service.epicDownloadManager.downloadGame(games, installDir, info)
                }
            }
        }

        /** The running download of the game [appId], or null. */
        fun getDownloadInfo(appId: Int): DownloadInfo? = GameDownloadService.activeInfo(GameSource.EPIC, appId.toString())
    }
}
