package app.jalmetra.service.amazon

import android.content.Intent
import android.os.IBinder

import app.jalmetra.data.AmazonGame
import app.jalmetra.service.NotificationHelper

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.runBlocking

/**
 * The Amazon Games service: runs the Amazon library and downloads through the app-wide
 * [AmazonManager] and [AmazonDownloadManager], with its own notification helper; while it runs,
 * [instance] reaches them from anywhere in the app.
 */
@AndroidEntryPoint
class AmazonService : Hilt_AmazonService() {
    @Inject
    lateinit var notificationHelper: NotificationHelper

    @Inject
    lateinit var amazonManager: AmazonManager

    @Inject
    lateinit var amazonDownloadManager: AmazonDownloadManager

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
        var instance: AmazonService? = null
            private set

        /** The Amazon game with this app id ("AMAZON_<appId>"); null when there is none or the service is not running. */
        fun getAmazonGameByAppId(appId: Int): AmazonGame? =
            runBlocking { instance?.amazonManager?.getGameByAppId(appId) }
    }
}
