package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Query

import app.jalmetra.data.AmazonGame

/**
 * The user's Amazon library.
 */
@Dao
interface AmazonGameDao {
    @Query("SELECT * FROM amazon_games ORDER BY title ASC")
    suspend fun getAllAsList(): List<AmazonGame>
}
