package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query

import app.jalmetra.data.EpicGame

/**
 * The user's Epic library, games and DLCs.
 */
@Dao
interface EpicGameDao {
    @Delete
    suspend fun delete(game: EpicGame)

    @Query("SELECT * FROM epic_games ORDER BY title ASC")
    suspend fun getAllAsList(): List<EpicGame>
}
