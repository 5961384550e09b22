package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ChangeNumbers

import kotlin.reflect.KClass

/**
 * Implements ChangeNumbersDao over the app_change_numbers table. Both columns are nullable, so
 * nulls are bound and read as SQL NULL.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ChangeNumbersDao_Impl(
  __db: RoomDatabase,
) : ChangeNumbersDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChangeNumbers: EntityInsertAdapter<ChangeNumbers>
  init {
    this.__db = __db
    this.__insertAdapterOfChangeNumbers = object : EntityInsertAdapter<ChangeNumbers>() {
      // OR REPLACE overwrites the row of the same appId, so storing a newer change number needs no
      // prior delete.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_change_numbers` (`appId`,`changeNumber`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
        val _tmpChangeNumber: Long? = entity.changeNumber
        if (_tmpChangeNumber == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpChangeNumber)
        }
      }
    }
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun insert(appId: Int, changeNumber: Long): Unit =
      performInTransactionSuspending(__db) {
    super@ChangeNumbersDao_Impl.insert(appId, changeNumber)
  }

  public override suspend fun insert(changeNumbers: ChangeNumbers): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfChangeNumbers.insert(_connection, changeNumbers)
  }

  public override suspend fun getByAppId(appId: Int): ChangeNumbers? {
    val _sql: String = "SELECT * FROM app_change_numbers WHERE appId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfChangeNumber: Int = getColumnIndexOrThrow(_stmt, "changeNumber")
        val _result: ChangeNumbers?
        if (_stmt.step()) {
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpChangeNumber: Long?
          if (_stmt.isNull(_columnIndexOfChangeNumber)) {
            _tmpChangeNumber = null
          } else {
            _tmpChangeNumber = _stmt.getLong(_columnIndexOfChangeNumber)
          }
          _result = ChangeNumbers(_tmpAppId,_tmpChangeNumber)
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
    val _sql: String = "DELETE FROM app_change_numbers WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM app_change_numbers"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
