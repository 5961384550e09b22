package app.jalmetra.service.amazon

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.IBinder

import app.jalmetra.data.AmazonGame
import app.jalmetra.data.GameSource
import app.jalmetra.service.NotificationHelper
import app.jalmetra.service.download.GameDownloadService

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
 * The Amazon Games service: runs the Amazon library and downloads through the app-wide
 * [AmazonManager] and [AmazonDownloadManager], with its own notification helper; while it runs,
 * [instance] reaches them from anywhere in the app. Each start reads the signed-in account's
 * library.
 */
@AndroidEntryPoint
class AmazonService : Hilt_AmazonService() {
    @Inject
    lateinit var notificationHelper: NotificationHelper

    @Inject
    lateinit var amazonManager: AmazonManager

    @Inject
    lateinit var amazonDownloadManager: AmazonDownloadManager

    /** The library sync and the downloads; they end with the service. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (AmazonAuthManager.isLoggedIn(this)) scope.launch {
            amazonManager.refreshLibrary()
                .onFailure { Timber.tag("Amazon").w(it, "Amazon library could not be read") }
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
        var instance: AmazonService? = null
            private set

        /** The Amazon game with this app id ("AMAZON_<appId>"); null when there is none or the service is not running. */
        fun getAmazonGameByAppId(appId: Int): AmazonGame? =
            runBlocking { instance?.amazonManager?.getGameByAppId(appId) }

        /** Starts the service, which reads the library when an account is signed in. */
        fun start(context: Context) {
            runCatching { context.startService(Intent(context, AmazonService::class.java)) }
                .onFailure { Timber.tag("Amazon").w(it, "Amazon service could not start") }
        }

        /** Reads the account's library again; the count of games written. */
        suspend fun refreshLibrary(): Result<Int> =
            instance?.amazonManager?.refreshLibrary() ?: Result.failure(IllegalStateException("Amazon service is not running"))

        /**
         * Queues the install of the game [appId] into its install folder or else a new folder
         * under the Amazon games folder; null when the service is not running or the library has
         * no such game.
         */
        fun downloadGame(context: Context, appId: Int): GameDownloadService.QueuedDownload? {
            val service = instance ?: return null
            val game = getAmazonGameByAppId(appId) ?: return null
            // A new install goes to a folder named after the title, without the characters Windows refuses.
            val folder = File(File(Environment.getExternalStorageDirectory(), "Amazon Games"), game.title.replace(Regex("[\\\\/:*?\"<>|]"), ""))
            val installDir = if (game.installPath.isNotEmpty()) File(game.installPath) else folder
            return GameDownloadService.registerDownload(context, GameSource.AMAZON, appId.toString()) { ctx ->
                GameDownloadService.launchDownload(ctx, service.scope, GameSource.AMAZON, appId.toString(), appId, game.title, installDir) { info ->
                    service.amazonDownloadManager.downloadGame(ctx, game, installDir, info)
                }
            }
        }
    }
}
