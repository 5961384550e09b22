package app.jalmetra.service.epic

import android.content.Intent
import android.os.IBinder

import app.jalmetra.data.EpicGame

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.runBlocking

/**
 * The Epic Games service: runs the Epic library, downloads and overlay through the app-wide
 * [EpicManager], [EpicDownloadManager] and [EpicOverlayManager]; while it runs, [instance]
 * reaches them from anywhere in the app.
 */
@AndroidEntryPoint
class EpicService : Hilt_EpicService() {
    @Inject
    lateinit var epicManager: EpicManager

    @Inject
    lateinit var epicDownloadManager: EpicDownloadManager

    @Inject
    lateinit var epicOverlayManager: EpicOverlayManager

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
        var instance: EpicService? = null
            private set

        /** The Epic game with this app id ("EPIC_<id>"); null when there is none or the service is not running. */
        fun getEpicGameOf(appId: Int): EpicGame? =
            runBlocking { instance?.epicManager?.getGameById(appId) }
    }
}
