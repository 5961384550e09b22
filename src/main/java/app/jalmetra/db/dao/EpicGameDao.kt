package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.EpicGame

import kotlinx.coroutines.flow.Flow

/**
 * The user's Epic library, games and DLCs.
 */
@Dao
interface EpicGameDao {
    /** Writes the game; a zero id gets a new one, a stored id replaces that row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(game: EpicGame)

    @Delete
    suspend fun delete(game: EpicGame)

    @Query("SELECT * FROM epic_games ORDER BY title ASC")
    suspend fun getAllAsList(): List<EpicGame>

    /** The ids of the stored games and DLCs, emitted again after each change to the table (a sync, an install, an uninstall). */
    @Query("SELECT id FROM epic_games")
    fun observeIds(): Flow<List<Int>>
}
