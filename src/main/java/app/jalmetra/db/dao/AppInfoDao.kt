package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.jalmetra.data.AppInfo

import kotlinx.coroutines.flow.Flow

/**
 * Install state of Steam apps on this device, one row per app.
 */
@Dao
interface AppInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(info: AppInfo)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<AppInfo>)

    @Update
    suspend fun update(info: AppInfo)

    /** Null when the app has no row, i.e. was never installed here. */
    @Query("SELECT * FROM app_info WHERE id = :id")
    suspend fun getInstalledApp(id: Int): AppInfo?

    @Query("SELECT * FROM app_info")
    suspend fun getAll(): List<AppInfo>

    /** The ids of the apps with an install record, emitted again after each change to the table (an install, an uninstall). */
    @Query("SELECT id FROM app_info")
    fun observeIds(): Flow<List<Int>>

    @Query("DELETE from app_info WHERE id = :id")
    suspend fun deleteApp(id: Int)
}
