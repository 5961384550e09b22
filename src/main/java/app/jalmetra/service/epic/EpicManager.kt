package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame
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
) {
    /** The game (or DLC) with this app id, or null when the library has none. */
    suspend fun getGameById(appId: Int): EpicGame? = epicGameDao.getAllAsList().firstOrNull { it.id == appId }
}
