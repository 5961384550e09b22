/*
 * Persists encrypted app tickets in the `encrypted_app_ticket` table through Room, with each row
 * keyed by `app_id`. The constructor builds statement adapters that share the one database handle.
 * `insert` binds all eight entity fields in a write transaction. `getByAppId` reads columns by
 * name back into an `EncryptedAppTicket`, and `deleteAll` empties the table. Every method suspends
 * and runs its work through `performSuspending`, so callers need a coroutine.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.EncryptedAppTicket
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint")
public class EncryptedAppTicketDao_Impl(
  __db: RoomDatabase,
) : EncryptedAppTicketDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEncryptedAppTicket: EntityInsertAdapter<EncryptedAppTicket>

  private val __deleteAdapterOfEncryptedAppTicket: EntityDeleteOrUpdateAdapter<EncryptedAppTicket>
  init {
    this.__db = __db
    this.__insertAdapterOfEncryptedAppTicket = object : EntityInsertAdapter<EncryptedAppTicket>() {
      // OR REPLACE means a row that conflicts on a key is overwritten instead of failing the
      // insert; the eight placeholders are filled in the same order by `bind` below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `encrypted_app_ticket` (`app_id`,`result`,`ticket_version_no`,`crc_encrypted_ticket`,`cb_encrypted_user_data`,`cb_encrypted_app_ownership_ticket`,`encrypted_ticket`,`timestamp`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EncryptedAppTicket) {
        // Int fields are widened to Long for SQLite's 64-bit integer binding; `getByAppId` narrows
        // them back with `toInt()`.
        statement.bindLong(1, entity.appId.toLong())
        statement.bindLong(2, entity.result.toLong())
        statement.bindLong(3, entity.ticketVersionNo.toLong())
        statement.bindLong(4, entity.crcEncryptedTicket.toLong())
        statement.bindLong(5, entity.cbEncryptedUserData.toLong())
        statement.bindLong(6, entity.cbEncryptedAppOwnershipTicket.toLong())
        // The ticket bytes are stored unchanged as a BLOB in column 7.
        statement.bindBlob(7, entity.encryptedTicket)
        statement.bindLong(8, entity.timestamp)
      }
    }
    // Only `app_id` is bound, so this adapter identifies a row solely by the entity's app id.
    this.__deleteAdapterOfEncryptedAppTicket = object : EntityDeleteOrUpdateAdapter<EncryptedAppTicket>() {
      protected override fun createQuery(): String = "DELETE FROM `encrypted_app_ticket` WHERE `app_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EncryptedAppTicket) {
        statement.bindLong(1, entity.appId.toLong())
      }
    }
  }

  /**
   * The flags request a writable connection (not read-only) inside a transaction, so the insert
   * commits atomically.
   */
  public override suspend fun insert(ticket: EncryptedAppTicket): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEncryptedAppTicket.insert(_connection, ticket)
  }

  public override suspend fun getByAppId(appId: Int): EncryptedAppTicket? {
    val _sql: String = "SELECT * FROM encrypted_app_ticket WHERE app_id = ?"
    // The flags request a read-only connection with no transaction, which suffices for a single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        // Indexes are looked up by column name, so the column order of `SELECT *` does not matter;
        // a missing column throws before any row is read.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfTicketVersionNo: Int = getColumnIndexOrThrow(_stmt, "ticket_version_no")
        val _columnIndexOfCrcEncryptedTicket: Int = getColumnIndexOrThrow(_stmt, "crc_encrypted_ticket")
        val _columnIndexOfCbEncryptedUserData: Int = getColumnIndexOrThrow(_stmt, "cb_encrypted_user_data")
        val _columnIndexOfCbEncryptedAppOwnershipTicket: Int = getColumnIndexOrThrow(_stmt, "cb_encrypted_app_ownership_ticket")
        val _columnIndexOfEncryptedTicket: Int = getColumnIndexOrThrow(_stmt, "encrypted_ticket")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: EncryptedAppTicket?
        if (_stmt.step()) {
          val _tmpAppId: Int
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpResult: Int
          _tmpResult = _stmt.getLong(_columnIndexOfResult).toInt()
          val _tmpTicketVersionNo: Int
          _tmpTicketVersionNo = _stmt.getLong(_columnIndexOfTicketVersionNo).toInt()
          val _tmpCrcEncryptedTicket: Int
          _tmpCrcEncryptedTicket = _stmt.getLong(_columnIndexOfCrcEncryptedTicket).toInt()
          val _tmpCbEncryptedUserData: Int
          _tmpCbEncryptedUserData = _stmt.getLong(_columnIndexOfCbEncryptedUserData).toInt()
          val _tmpCbEncryptedAppOwnershipTicket: Int
          _tmpCbEncryptedAppOwnershipTicket = _stmt.getLong(_columnIndexOfCbEncryptedAppOwnershipTicket).toInt()
          val _tmpEncryptedTicket: ByteArray
          _tmpEncryptedTicket = _stmt.getBlob(_columnIndexOfEncryptedTicket)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _result = EncryptedAppTicket(_tmpAppId,_tmpResult,_tmpTicketVersionNo,_tmpCrcEncryptedTicket,_tmpCbEncryptedUserData,_tmpCbEncryptedAppOwnershipTicket,_tmpEncryptedTicket,_tmpTimestamp)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in `finally` releases the statement even if binding or reading fails.
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction and removes every row; an already empty table simply yields no
   * change.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE from encrypted_app_ticket"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to a primitive or a byte array.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
