/*
 * Declares Room access to the change_numbers table, looked up and deleted by app_id.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.jalmetra.data.ChangeNumbers

@Dao
interface ChangeNumbersDao {
    /**
     * Wraps the app id and change number in a ChangeNumbers row and passes it to the annotated
     * insert.
     */
    suspend fun insert(appId: Int, changeNumber: Long) {
        insert(ChangeNumbers(appId, changeNumber))
    }

    /**
     * REPLACE overwrites a row whose key conflicts instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(changeNumbers: ChangeNumbers)

    /**
     * Returns null when no row has this app_id.
     */
    @Query("SELECT * FROM change_numbers WHERE app_id = :appId")
    suspend fun getByAppId(appId: Int): ChangeNumbers?

    @Query("DELETE FROM change_numbers WHERE app_id = :appId")
    suspend fun deleteByAppId(appId: Int)

    @Query("DELETE FROM change_numbers")
    suspend fun deleteAll()
}
