package app.jalmetra.service.gog

import android.content.Intent
import android.os.IBinder

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * The GOG service: runs the GOG library and downloads through the app-wide [GOGManager] and
 * [GOGDownloadManager].
 */
@AndroidEntryPoint
class GOGService : Hilt_GOGService() {
    @Inject
    lateinit var gogManager: GOGManager

    @Inject
    lateinit var gogDownloadManager: GOGDownloadManager

    // Started, not bound.
    override fun onBind(intent: Intent?): IBinder? = null
}
