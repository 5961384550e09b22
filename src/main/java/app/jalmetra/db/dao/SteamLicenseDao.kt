package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.SteamLicense

/**
 * Steam licences (packages) the account holds, one row per package (`steam_license`).
 */
@Dao
interface SteamLicenseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(licenses: List<SteamLicense>)

    @Query("DELETE FROM steam_license")
    suspend fun deleteAll()
}
