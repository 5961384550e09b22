package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.SteamFileHashCache

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class SteamFileHashCacheDao_Impl(
  __db: RoomDatabase,
) : SteamFileHashCacheDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Writes one SteamFileHashCache row by binding its five fields, in column order, to the five
   * placeholders of the query below.
   */
  private val insertAdapterOfSteamFileHashCache: EntityInsertAdapter<SteamFileHashCache> =
      object : EntityInsertAdapter<SteamFileHashCache>() {
        // With OR REPLACE, a new row that conflicts with an existing row on a primary or unique
        // key deletes that row and takes its place instead of failing.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `steam_file_hash_cache` (`appId`,`absPath`,`sizeBytes`,`mtimeMillis`,`sha`) VALUES (?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: SteamFileHashCache) {
          // appId is an Int widened to a long for SQLite's integer binding, and getByAppIdAndPath
          // narrows it back with toInt.
          statement.bindLong(1, entity.appId.toLong())
          statement.bindText(2, entity.absPath)
          statement.bindLong(3, entity.sizeBytes)
          statement.bindLong(4, entity.mtimeMillis)
          // The hash is stored as a raw blob, so reading it back gives the same bytes.
          statement.bindBlob(5, entity.sha)
        }
      }

  /**
   * Runs as a write (isReadOnly false) inside a transaction (inTransaction true), through the
   * insert adapter above.
   */
  public override suspend fun insert(cache: SteamFileHashCache): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSteamFileHashCache.insert(_connection, cache)
  }

  public override suspend fun getByAppIdAndPath(appId: Int, absPath: String): SteamFileHashCache? {
    val _sql: String = "SELECT * FROM steam_file_hash_cache WHERE appId = ? AND absPath = ?"
    // Runs read-only and outside a transaction, so the statement is prepared on whatever
    // connection the block receives.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, absPath)
        // Columns are found by name because SELECT * fixes no order, and a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfAbsPath: Int = getColumnIndexOrThrow(_stmt, "absPath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfMtimeMillis: Int = getColumnIndexOrThrow(_stmt, "mtimeMillis")
        val _columnIndexOfSha: Int = getColumnIndexOrThrow(_stmt, "sha")
        val _result: SteamFileHashCache?
        if (_stmt.step()) {
          val _tmpAppId: Int
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpAbsPath: String
          _tmpAbsPath = _stmt.getText(_columnIndexOfAbsPath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpMtimeMillis: Long
          _tmpMtimeMillis = _stmt.getLong(_columnIndexOfMtimeMillis)
          val _tmpSha: ByteArray
          _tmpSha = _stmt.getBlob(_columnIndexOfSha)
          _result = SteamFileHashCache(_tmpAppId,_tmpAbsPath,_tmpSizeBytes,_tmpMtimeMillis,_tmpSha)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByAppId(appId: Int): Unit {
    val _sql: String = "DELETE FROM steam_file_hash_cache WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        // A single step runs the delete, and no count of removed rows is returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means this DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
