package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When a library game of any source was last played (ms), keyed by its app id ("STEAM_440").
 */
@Entity(tableName = "library_play_history")
data class LibraryPlayHistory(
    @PrimaryKey
    @ColumnInfo(name = "app_id")
    val appId: String,
    @ColumnInfo(name = "last_played", defaultValue = "0")
    val lastPlayed: Long = 0,
)
