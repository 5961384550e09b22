/*
 * Stores and reads unlocked branch records in the steam_unlocked_branch table. Each method
 * prepares its SQL on the connection handed over by performSuspending on the shared RoomDatabase.
 * Reads run read-only and outside a transaction. Writes run writable and inside a transaction.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

import app.jalmetra.data.SteamUnlockedBranch

@Suppress("UNCHECKED_CAST")
class SteamUnlockedBranchDao_Impl(
  __db: RoomDatabase,
) : SteamUnlockedBranchDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSteamUnlockedBranch: EntityInsertAdapter<SteamUnlockedBranch>
  init {
    this.__db = __db
    // The insert adapter is built once here and reused for every insert call; with INSERT OR
    // REPLACE, a row whose key conflicts with an existing one replaces it instead of failing.
    this.__insertAdapterOfSteamUnlockedBranch = object : EntityInsertAdapter<SteamUnlockedBranch>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `steam_unlocked_branch` (`appId`,`branchName`,`password`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SteamUnlockedBranch) {
        // Bind positions are 1-based and follow the column list order in the query; appId is
        // widened to Long because SQLite integers are bound as Long.
        statement.bindLong(1, entity.appId.toLong())
        statement.bindText(2, entity.branchName)
        statement.bindText(3, entity.password)
      }
    }
  }

  public override suspend fun insert(branch: SteamUnlockedBranch): Unit = performSuspending(__db, false, true) { _connection: SQLiteConnection ->
    __insertAdapterOfSteamUnlockedBranch.insert(_connection, branch)
  }

  public override suspend fun getSteamUnlockedBranches(appId: Int): List<SteamUnlockedBranch> {
    val _sql: String = "SELECT * FROM steam_unlocked_branch WHERE appId = ?"
    // The two flags make the read read-only and keep it outside a transaction.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        // Columns are resolved by name, so the column order of SELECT * does not matter; a missing
        // column throws before any row is read.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfBranchName: Int = getColumnIndexOrThrow(_stmt, "branchName")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _result: MutableList<SteamUnlockedBranch> = mutableListOf()
        // step() moves to the next row and returns false once rows run out, so an appId with no
        // rows yields an empty list.
        while (_stmt.step()) {
          val _item: SteamUnlockedBranch
          val _tmpAppId: Int
          // The stored Long is narrowed back to Int with toInt(), which truncates values outside
          // the Int range.
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpBranchName: String
          _tmpBranchName = _stmt.getText(_columnIndexOfBranchName)
          val _tmpPassword: String
          _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          _item = SteamUnlockedBranch(_tmpAppId,_tmpBranchName,_tmpPassword)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when binding, column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM steam_unlocked_branch"
    // With no WHERE clause, every row is removed, for all appIds, inside one write transaction.
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are listed because every column maps to an Int or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
