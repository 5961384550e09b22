package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.SteamApp
import app.jalmetra.enums.AppType

import kotlinx.coroutines.flow.Flow

/**
 * Product info of Steam apps, one row per app (`steam_app`).
 */
@Dao
interface SteamAppDao {
    /** The ids of the apps of [type] that the stored licences grant. */
    @Query("SELECT id FROM steam_app WHERE type = :type AND package_id IN (SELECT packageId FROM steam_license)")
    suspend fun getOwnedAppIds(type: AppType): List<Int>

    /** [getOwnedAppIds], emitted again after each change to the stored apps or licences. */
    @Query("SELECT id FROM steam_app WHERE type = :type AND package_id IN (SELECT packageId FROM steam_license)")
    fun observeOwnedAppIds(type: AppType): Flow<List<Int>>

    /** Null when the app's product info was never stored. */
    @Query("SELECT * FROM steam_app WHERE id = :appId")
    suspend fun findApp(appId: Int): SteamApp?

    /** Stores the apps' product info, replacing what was stored for them. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(apps: List<SteamApp>)
}
