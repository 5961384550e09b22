/*
 * Declares the Room queries for the store_games table: lookups by source or appId, bulk
 * replace-insert, update, delete, cleanup updates and a Flow over the whole table. replaceLibrary
 * chains getBySource, insertAll and delete in one transaction. This refreshes one source's
 * catalogue while keeping install state and play history from the existing rows.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.jalmetra.data.StoreGame
import kotlinx.coroutines.flow.Flow

@Dao
interface StoreGameDao {

    /**
     * NOCASE ordering sorts "alpha", "Beta", "gamma" in that order regardless of letter case.
     */
    @Query("SELECT * FROM store_games WHERE source = :source ORDER BY name COLLATE NOCASE ASC")
    suspend fun getBySource(source: String): List<StoreGame>

    /**
     * Returns null when no row has this appId.
     */
    @Query("SELECT * FROM store_games WHERE appId = :appId LIMIT 1")
    suspend fun getByAppId(appId: Int): StoreGame?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(games: List<StoreGame>)

    @Update
    suspend fun update(game: StoreGame)

    @Delete
    suspend fun delete(games: List<StoreGame>)

    /**
     * Installed rows of the source are kept; only uninstalled ones are dropped.
     */
    @Query("DELETE FROM store_games WHERE source = :source AND isInstalled = 0")
    suspend fun deleteNotInstalled(source: String)

    /**
     * Rows of the source whose productId is absent from productIds get their reason reset to an
     * empty string.
     */
    @Query("UPDATE store_games SET unsupportedReason = '' WHERE source = :source AND productId NOT IN (:productIds)")
    suspend fun clearUnsupportedReasons(source: String, productIds: List<String>)

    /**
     * The Flow emits the full table again whenever store_games changes.
     */
    @Query("SELECT * FROM store_games")
    fun observeAll(): Flow<List<StoreGame>>

    /**
     * Running in one transaction means the read, the insert and the delete apply together or not
     * at all.
     */
    @Transaction
    suspend fun replaceLibrary(source: String, games: List<StoreGame>) {
        // Merge local appId/install state/versions/lastPlayed before replacing
        // Build productId set once to avoid O(n²) scan
        val newProductIds = games.mapTo(HashSet()) { it.productId }

        // Rows are keyed by productId; if two rows share one, the later row wins.
        val existing = getBySource(source).associateBy { it.productId }
        val merged = games.map { g ->
            val local = existing[g.productId]
            if (local != null) {
                // Example: local appId 7, installed; remote latestVersion "" keeps the local
                // "1.2", while remote "2.0" would win.
                g.copy(
                    appId = local.appId,
                    isInstalled = local.isInstalled,
                    installPath = local.installPath,
                    installSize = local.installSize,
                    installedVersion = local.installedVersion,
                    latestVersion = g.latestVersion.ifEmpty { local.latestVersion },
                    unsupportedReason = g.unsupportedReason.ifEmpty { local.unsupportedReason },
                    lastPlayed = local.lastPlayed,
                )
            } else g
        }
        insertAll(merged)
        // Remove entries not in the new library and not installed
        val toRemove = existing.values.filter {
            it.productId !in newProductIds && !it.isInstalled
        }
        delete(toRemove)
    }
}
