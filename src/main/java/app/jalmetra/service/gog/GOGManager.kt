package app.jalmetra.service.gog

import android.content.Context

import app.jalmetra.data.GOGGame
import app.jalmetra.db.dao.GOGGameDao

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app-wide GOG library: the GOG games kept in the database ([GOGGameDao]). One instance,
 * shared by [GOGService], [GOGDownloadManager] and the screens.
 */
@Singleton
class GOGManager @Inject constructor(
    private val gogGameDao: GOGGameDao,
    @ApplicationContext private val context: Context,
) {
    /** The game with this product id, excluded or not; null when the library has none. */
    suspend fun getGameById(gameId: String): GOGGame? = gogGameDao.getById(gameId)
}
