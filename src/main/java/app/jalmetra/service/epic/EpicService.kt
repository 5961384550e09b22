package app.jalmetra.service.epic

import android.content.Intent
import android.os.IBinder

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * The Epic Games service: runs the Epic library, downloads and overlay through the app-wide
 * [EpicManager], [EpicDownloadManager] and [EpicOverlayManager].
 */
@AndroidEntryPoint
class EpicService : Hilt_EpicService() {
    @Inject
    lateinit var epicManager: EpicManager

    @Inject
    lateinit var epicDownloadManager: EpicDownloadManager

    @Inject
    lateinit var epicOverlayManager: EpicOverlayManager

    // Started, not bound.
    override fun onBind(intent: Intent?): IBinder? = null
}
