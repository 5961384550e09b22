package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.LibraryPlayHistory

import kotlinx.coroutines.flow.Flow

/**
 * Last-played times of library games of every source, keyed by app id.
 */
@Dao
interface LibraryPlayHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(history: LibraryPlayHistory)

    /** Emits the whole table again after every change to it. */
    @Query("SELECT * FROM library_play_history")
    fun getAll(): Flow<List<LibraryPlayHistory>>
}
