package app.jalmetra.service.gog

import android.content.Intent
import android.os.IBinder

import app.jalmetra.data.GOGGame

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.runBlocking

/**
 * The GOG service: runs the GOG library and downloads through the app-wide [GOGManager] and
 * [GOGDownloadManager]; while it runs, [instance] reaches them from anywhere in the app.
 */
@AndroidEntryPoint
class GOGService : Hilt_GOGService() {
    @Inject
    lateinit var gogManager: GOGManager

    @Inject
    lateinit var gogDownloadManager: GOGDownloadManager

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    // Started, not bound.
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The running service, or null when it is not running. */
        @Volatile
        var instance: GOGService? = null
            private set

        /** The GOG game with this product id; null when there is none or the service is not running. */
        fun getGOGGameOf(gameId: String): GOGGame? =
            runBlocking { instance?.gogManager?.getGameById(gameId) }
    }
}
