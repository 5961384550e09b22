package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.FileChangeLists
import app.jalmetra.data.UserFileInfo
import app.jalmetra.db.converters.UserFileInfoListConverter
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("KotlinRedundantDiagnosticSuppress")
@Generated(value = ["androidx.room.RoomProcessor"])
public class FileChangeListsDao_Impl(
  __db: RoomDatabase,
) : FileChangeListsDao {
  private val __userFileInfoListConverter: UserFileInfoListConverter = UserFileInfoListConverter()

  private val __db: RoomDatabase

  private val __insertAdapterOfFileChangeLists: EntityInsertAdapter<FileChangeLists>

  private val __deleteAdapterOfFileChangeLists: EntityDeleteOrUpdateAdapter<FileChangeLists>

  private val __updateAdapterOfFileChangeLists: EntityDeleteOrUpdateAdapter<FileChangeLists>
  init {
    this.__db = __db
    this.__insertAdapterOfFileChangeLists = object : EntityInsertAdapter<FileChangeLists>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_file_change_lists` (`appId`,`userFileInfo`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        if (entity.appId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.appId.toLong())
        }
        val _tmp: String? = __userFileInfoListConverter.fromUserFileInfoList(entity.userFileInfo)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
      }
    }
    this.__deleteAdapterOfFileChangeLists = object : EntityDeleteOrUpdateAdapter<FileChangeLists>()
        {
      protected override fun createQuery(): String =
          "DELETE FROM `app_file_change_lists` WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        if (entity.appId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.appId.toLong())
        }
      }
    }
    this.__updateAdapterOfFileChangeLists = object : EntityDeleteOrUpdateAdapter<FileChangeLists>()
        {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_file_change_lists` SET `appId` = ?,`userFileInfo` = ? WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        if (entity.appId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.appId.toLong())
        }
        val _tmp: String? = __userFileInfoListConverter.fromUserFileInfoList(entity.userFileInfo)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        if (entity.appId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, entity.appId.toLong())
        }
      }
    }
  }

  public override suspend fun insert(lists: FileChangeLists): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfFileChangeLists.insert(_connection, lists)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun insert(appId: Int, userFileInfo: List<UserFileInfo>): Unit =
      performInTransactionSuspending(__db) {
    super@FileChangeListsDao_Impl.insert(appId, userFileInfo)
  }

  public override suspend fun getByAppId(appId: Int): FileChangeLists? {
    val _sql: String = "SELECT * FROM app_file_change_lists WHERE appId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfUserFileInfo: Int = getColumnIndexOrThrow(_stmt, "userFileInfo")
        val _result: FileChangeLists?
        if (_stmt.step()) {
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpUserFileInfo: List<UserFileInfo>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfUserFileInfo)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfUserFileInfo)
          }
          val _tmp_1: List<UserFileInfo>? = __userFileInfoListConverter.toUserFileInfoList(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.collections.List<app.jalmetra.`data`.UserFileInfo>', but it was NULL.")
          } else {
            _tmpUserFileInfo = _tmp_1
          }
          _result = FileChangeLists(
            appId = _tmpAppId,
            userFileInfo = _tmpUserFileInfo,
          )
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
    val _sql: String = "DELETE FROM app_file_change_lists WHERE appId = ?"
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
    val _sql: String = "DELETE from app_file_change_lists"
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
