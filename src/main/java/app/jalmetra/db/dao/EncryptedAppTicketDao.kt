package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.jalmetra.data.EncryptedAppTicket

/**
 * Cache of Steam encrypted app tickets, one per app; a new ticket replaces the old one.
 */
@Dao
interface EncryptedAppTicketDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(ticket: EncryptedAppTicket)

    @Query("SELECT * FROM encrypted_app_ticket WHERE app_id = :appId")
    suspend fun getByAppId(appId: Int): EncryptedAppTicket?

    @Query("DELETE from encrypted_app_ticket")
    suspend fun deleteAll()
}
