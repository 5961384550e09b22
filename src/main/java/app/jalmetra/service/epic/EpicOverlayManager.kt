package app.jalmetra.service.epic

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The Epic overlay that games signed in through Epic expect; works on the same [EpicManager] and
 * [EpicDownloadManager] as [EpicService].
 */
@Singleton
class EpicOverlayManager @Inject constructor(
    private val epicManager: EpicManager,
    private val epicDownloadManager: EpicDownloadManager,
)
