package app.jalmetra.service.gog

import android.content.Context
import android.content.Intent
import android.os.IBinder

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GOGGame
import app.jalmetra.data.GameSource
import app.jalmetra.service.download.GameDownloadService

import dagger.hilt.android.AndroidEntryPoint

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import timber.log.Timber

/**
 * The GOG service: runs the GOG library and downloads through the app-wide [GOGManager] and
 * [GOGDownloadManager]; while it runs, [instance] reaches them from anywhere in the app. Each
 * start reads the signed-in account's library.
 */
@AndroidEntryPoint
class GOGService : Hilt_GOGService() {
    @Inject
    lateinit var gogManager: GOGManager

    @Inject
    lateinit var gogDownloadManager: GOGDownloadManager

    /** The library sync and the downloads; they end with the service. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (GOGAuthManager.isLoggedIn(this)) scope.launch {
            gogManager.refreshLibrary(gogDownloadManager.apiClient)
                .onFailure { Timber.tag("GOG").w(it, "GOG library could not be read") }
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
        var instance: GOGService? = null
            private set

        /** Starts the service, which reads the library when an account is signed in. */
        fun start(context: Context) {
            runCatching { context.startService(Intent(context, GOGService::class.java)) }
                .onFailure { Timber.tag("GOG").w(it, "GOG service could not start") }
        }

        /** The GOG game with this product id; null when there is none or the service is not running. */
        fun getGOGGameOf(gameId: String): GOGGame? =
            runBlocking { instance?.gogManager?.getGameById(gameId) }

        /** Where the game is installed; null when it is not. */
        fun getInstallPath(gameId: String): String? =
            getGOGGameOf(gameId)?.takeIf { it.isInstalled && it.installPath.isNotEmpty() }?.installPath

        /** Reads the account's library again; the count of products written. */
        suspend fun refreshLibrary(): Result<Int> {
            val service = instance ?: return Result.failure(IllegalStateException("GOG service is not running"))
            return service.gogManager.refreshLibrary(service.gogDownloadManager.apiClient)
        }

        suspend fun getDlcOptions(context: Context, gameId: String, language: String): Result<GogDlcOptions> {
            val service = instance ?: return Result.failure(IllegalStateException("GOG service is not running"))
            return service.gogDownloadManager.getDlcOptions(gameId, language)
        }

        /**
         * Queues the install of [gameId] with [dlcIds] in [language] ("english"), into its
         * install folder or else a new folder under the GOG games folder; null when the service
         * is not running or the library has no such game.
         */
        fun downloadGame(context: Context, gameId: String, dlcIds: Set<String>, language: String): GameDownloadService.QueuedDownload? {
            val service = instance ?: return null
            val game = getGOGGameOf(gameId) ?: return null
            val installDir = File(getInstallPath(gameId) ?: GOGConstants.getGameInstallPath(context, game.title))
            return GameDownloadService.registerDownload(context, GameSource.GOG, gameId) { ctx ->
                GameDownloadService.launchDownload(ctx, service.scope, GameSource.GOG, gameId, gameId.toIntOrNull() ?: 0, game.title, installDir) { info ->
                    service.gogDownloadManager.downloadGame(gameId, installDir, dlcIds, language, info)
                }
            }
        }

        /** The running download of [gameId], or null. */
        fun getDownloadInfo(gameId: String): DownloadInfo? = GameDownloadService.activeInfo(GameSource.GOG, gameId)
    }
}
