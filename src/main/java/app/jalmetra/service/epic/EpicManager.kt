package app.jalmetra.service.epic

import app.jalmetra.db.dao.EpicGameDao

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app-wide Epic library: the Epic games kept in the database ([EpicGameDao]). One instance,
 * shared by [EpicService], [EpicDownloadManager] and [EpicOverlayManager].
 */
@Singleton
class EpicManager @Inject constructor(
    private val epicGameDao: EpicGameDao,
)
