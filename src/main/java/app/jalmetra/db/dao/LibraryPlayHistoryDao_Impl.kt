/*
 * Implements LibraryPlayHistoryDao on a Room database holding each app id with its last-played
 * time. Writes go through one shared insert adapter, whose INSERT OR REPLACE makes upsert
 * overwrite a row that conflicts on a unique key. Reads return a Flow that reruns the full-table
 * query whenever library_play_history changes.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.LibraryPlayHistory

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "LocalVariableName",
  "REDUNDANT_PROJECTION",
)
public class LibraryPlayHistoryDao_Impl(
  __db: RoomDatabase,
) : LibraryPlayHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLibraryPlayHistory: EntityInsertAdapter<LibraryPlayHistory>
  init {
    this.__db = __db
    // Built once and reused by every upsert; bind fills placeholder 1 with appId and placeholder 2
    // with lastPlayed, matching the column order in createQuery.
    this.__insertAdapterOfLibraryPlayHistory = object : EntityInsertAdapter<LibraryPlayHistory>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `library_play_history` (`app_id`,`last_played`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryPlayHistory) {
        statement.bindText(1, entity.appId)
        statement.bindLong(2, entity.lastPlayed)
      }
    }
  }

  /**
   * The flags request a writable connection (not read-only) and run the insert inside a
   * transaction.
   */
  public override suspend fun upsert(history: LibraryPlayHistory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryPlayHistory.insert(_connection, history)
  }

  public override fun getAll(): Flow<List<LibraryPlayHistory>> {
    val _sql: String = "SELECT * FROM library_play_history"
    // The table name tells Room which changes trigger a re-query, so each upsert makes the Flow
    // emit a fresh list.
    return createFlow(__db, false, arrayOf("library_play_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        // An empty table yields an empty list, not null.
        val _result: MutableList<LibraryPlayHistory> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryPlayHistory
          val _tmpAppId: String
          _tmpAppId = _stmt.getText(_columnIndexOfAppId)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          _item = LibraryPlayHistory(_tmpAppId,_tmpLastPlayed)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even if reading a row throws, so the statement is always closed.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
