package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.SteamFileHashCache

/**
 * Remembered file hashes of Steam installs, per app and absolute path.
 */
@Dao
interface SteamFileHashCacheDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(cache: SteamFileHashCache)

    @Query("SELECT * FROM steam_file_hash_cache WHERE appId = :appId AND absPath = :absPath")
    suspend fun getByAppIdAndPath(appId: Int, absPath: String): SteamFileHashCache?

    @Query("DELETE FROM steam_file_hash_cache WHERE appId = :appId")
    suspend fun deleteByAppId(appId: Int)
}
