package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.SteamUnlockedBranch

/**
 * Passwords of private Steam branches the user has unlocked, per app and branch.
 */
@Dao
interface SteamUnlockedBranchDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(branch: SteamUnlockedBranch)

    @Query("SELECT * FROM steam_unlocked_branch WHERE appId = :appId")
    suspend fun getSteamUnlockedBranches(appId: Int): List<SteamUnlockedBranch>

    @Query("DELETE FROM steam_unlocked_branch")
    suspend fun deleteAll()
}
