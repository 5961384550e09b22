package app.jalmetra.service.amazon

import android.content.Context

import app.jalmetra.data.AmazonGame
import app.jalmetra.db.dao.AmazonGameDao

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app-wide Amazon Games library: the Amazon games kept in the database ([AmazonGameDao]).
 * One instance, shared by [AmazonService] and [AmazonDownloadManager].
 */
@Singleton
class AmazonManager @Inject constructor(
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) {
    /** The game with this app id, or null when the library has none. */
    suspend fun getGameByAppId(appId: Int): AmazonGame? = amazonGameDao.getAllAsList().firstOrNull { it.appId == appId }
}
