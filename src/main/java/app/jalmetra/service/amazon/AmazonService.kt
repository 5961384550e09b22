package app.jalmetra.service.amazon

import android.content.Intent
import android.os.IBinder

import app.jalmetra.service.NotificationHelper

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * The Amazon Games service: runs the Amazon library and downloads through the app-wide
 * [AmazonManager] and [AmazonDownloadManager], with its own notification helper.
 */
@AndroidEntryPoint
class AmazonService : Hilt_AmazonService() {
    @Inject
    lateinit var notificationHelper: NotificationHelper

    @Inject
    lateinit var amazonManager: AmazonManager

    @Inject
    lateinit var amazonDownloadManager: AmazonDownloadManager

    // Started, not bound.
    override fun onBind(intent: Intent?): IBinder? = null
}
