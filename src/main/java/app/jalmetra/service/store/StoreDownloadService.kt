/*
 * Keeps the process in the foreground while store installs run, with work tracked by
 * StoreGames.activeDownloads. start launches the service. stopIfIdle checks for active downloads
 * and, if none remain, sends another start so that onStartCommand repeats the idle check and calls
 * stopSelf; if that start is refused, it calls stopService directly. Each start posts notification
 * 5, and onDestroy removes it.
 */
package app.jalmetra.service.store

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.jalmetra.R
import app.jalmetra.service.NotificationHelper
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

/**
 * Foreground service that keeps the process alive while [StoreGames] installs games.
 * Stops itself when no download is active.
 */
@AndroidEntryPoint
class StoreDownloadService : Hilt_StoreDownloadService() {

    @Inject
    lateinit var notificationHelper: NotificationHelper

    companion object {
        fun start(context: Context) {
            runCatching {
                context.startForegroundService(Intent(context, StoreDownloadService::class.java))
            }.onFailure { Timber.w(it, "Store download service could not start") }
        }

        /**
         * Stops the service when no download remains.
         */
        fun stopIfIdle(context: Context) {
            // Any active download keeps the service running.
            if (StoreGames.activeDownloads.isNotEmpty()) return
            val intent = Intent(context, StoreDownloadService::class.java)
            // The restart goes through onStartCommand, which calls startForeground before its own
            // idle check.
            runCatching { context.startForegroundService(intent) }.onFailure { context.stopService(intent) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification: Notification = notificationHelper.createServiceNotification(
            5,
            getString(R.string.download_preparing),
        )
        try {
            // startForeground can be refused; the download still proceeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    5,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                startForeground(5, notification)
            }
        } catch (error: Exception) {
            Timber.w(error, "Store downloads continue without a foreground notification")
        }
        // Nothing left to keep alive.
        if (StoreGames.activeDownloads.isEmpty()) stopSelf()
        // The system will not recreate the service after killing it, so downloads alone decide
        // when it runs.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Id 5 matches the notification posted in onStartCommand.
        notificationHelper.cancel(5)
        super.onDestroy()
    }
}
