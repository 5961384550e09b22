/*
 * Declares the Room queries for per-app file change lists, stored in `file_change_lists` and
 * looked up and deleted by `appId`.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.FileChangeLists
import app.jalmetra.data.UserFileInfo

@Dao
interface FileChangeListsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(fileChangeLists: FileChangeLists)

    /**
     * Wraps the id and list into a `FileChangeLists` and delegates to the annotated insert, so
     * REPLACE overwrites any stored row that conflicts.
     */
    suspend fun insert(appId: Int, list: List<UserFileInfo>) {
        insert(FileChangeLists(appId, list))
    }

    @Query("SELECT * FROM file_change_lists WHERE appId = :appId")
    suspend fun getByAppId(appId: Int): FileChangeLists?

    @Query("DELETE FROM file_change_lists WHERE appId = :appId")
    suspend fun deleteByAppId(appId: Int)

    @Query("DELETE from file_change_lists")
    suspend fun deleteAll()
}
