package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import app.jalmetra.data.GOGGame

import kotlinx.coroutines.flow.Flow

/**
 * The user's GOG library. Lists leave out excluded games; the library sync writes through
 * [upsertPreservingInstallStatus] and [applyHiddenFlags] so that what this device knows (install
 * state) survives a refresh from the store.
 */
@Dao
interface GOGGameDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(game: GOGGame)

    @Update
    suspend fun update(game: GOGGame)

    /** Adds [dlcIds] to the DLCs recorded as installed with the game; an unknown game is left alone. */
    @Transaction
    suspend fun updateInstalledDlcIds(gameId: String, dlcIds: Collection<String>) {
        val game = getById(gameId) ?: return
        update(game.copy(installedDlcIds = (game.installedDlcIds + dlcIds).distinct()))
    }

    /** Records exactly [dlcIds] as the DLCs installed with the game; an unknown game is left alone. */
    @Transaction
    suspend fun setInstalledDlcIds(gameId: String, dlcIds: Collection<String>) {
        val game = getById(gameId) ?: return
        update(game.copy(installedDlcIds = dlcIds.distinct()))
    }

    /** Makes [hiddenIds] the only hidden games: every flag is cleared first, then these are set. */
    @Transaction
    suspend fun applyHiddenFlags(hiddenIds: Collection<String>) {
        clearHiddenFlags()
        if (hiddenIds.isNotEmpty()) markHidden(hiddenIds)
    }

    /**
     * Writes the store's view of [games]. A game already installed here keeps its install state
     * (installed flag, folder, size on disk and installed DLCs); everything else comes from the
     * store.
     */
    @Transaction
    suspend fun upsertPreservingInstallStatus(games: List<GOGGame>) {
        for (game in games) {
            val existing = getById(game.id)
            if (existing != null && existing.isInstalled) {
                insert(
                    game.copy(
                        isInstalled = true,
                        installPath = existing.installPath,
                        installSize = existing.installSize,
                        installedDlcIds = existing.installedDlcIds,
                    ),
                )
            } else {
                insert(game)
            }
        }
    }

    @Query("SELECT * FROM gog_games WHERE id = :gameId")
    suspend fun getById(gameId: String): GOGGame?

    @Query("SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC")
    fun getAll(): Flow<List<GOGGame>>

    @Query("SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC")
    suspend fun getAllAsList(): List<GOGGame>

    @Query("SELECT * FROM gog_games WHERE is_installed = 1 AND exclude = 0 ORDER BY title ASC")
    suspend fun getInstalledGames(): List<GOGGame>

    @Query("SELECT * FROM gog_games WHERE is_installed = 0 AND exclude = 0")
    suspend fun getNonInstalledGames(): List<GOGGame>

    @Query("SELECT id FROM gog_games")
    suspend fun getAllGameIdsIncludingExcluded(): List<String>

    @Query("SELECT id FROM gog_games WHERE exclude = 0 AND (vertical_cover_url = '' OR developer = '' OR release_date IN ('', 'null'))")
    suspend fun getGameIdsMissingGamesDbInfo(): List<String>

    @Query("DELETE FROM gog_games WHERE is_installed = 0")
    suspend fun deleteAllNonInstalledGames()

    @Query(
        "UPDATE gog_games SET " +
            "vertical_cover_url = CASE WHEN vertical_cover_url = '' AND :verticalCoverUrl != '' THEN :verticalCoverUrl ELSE vertical_cover_url END, " +
            "developer = CASE WHEN developer = '' AND :developer != '' THEN :developer ELSE developer END, " +
            "publisher = CASE WHEN publisher = '' AND :publisher != '' THEN :publisher ELSE publisher END, " +
            "release_date = CASE WHEN :releaseDate != '' AND (release_date IN ('', 'null') OR developer = '') THEN :releaseDate ELSE release_date END " +
            "WHERE id = :gameId",
    )
    suspend fun fillGamesDbInfo(
        gameId: String,
        verticalCoverUrl: String,
        developer: String,
        publisher: String,
        releaseDate: String,
    )

    @Query("UPDATE gog_games SET is_installed = :isInstalled, install_path = :installPath, install_size = :installSize WHERE id = :gameId")
    suspend fun updateInstallState(gameId: String, isInstalled: Boolean, installPath: String, installSize: Long)

    @Query("UPDATE gog_games SET install_size = :installSize WHERE id = :gameId AND is_installed = 0")
    suspend fun updateStoreInstallSize(gameId: String, installSize: Long)

    @Query("UPDATE gog_games SET hidden = 0")
    suspend fun clearHiddenFlags()

    @Query("UPDATE gog_games SET hidden = 1 WHERE id IN (:ids)")
    suspend fun markHidden(ids: Collection<String>)
}
