package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.AmazonGame

import kotlinx.coroutines.flow.Flow

/**
 * The user's Amazon library.
 */
@Dao
interface AmazonGameDao {
    /** Writes the game; a zero app id gets a new one, a stored one replaces that row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(game: AmazonGame)

    @Query("SELECT * FROM amazon_games ORDER BY title ASC")
    suspend fun getAllAsList(): List<AmazonGame>

    /** The app ids of the stored games, emitted again after each change to the table (a sync, an install, an uninstall). */
    @Query("SELECT app_id FROM amazon_games")
    fun observeAppIds(): Flow<List<Int>>
}
