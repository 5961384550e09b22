/*
 * Stores and reads AppInfo rows in the app_info table through Room's connection API. Each
 * suspending method runs its work through performSuspending on the shared RoomDatabase. The two
 * queries run read-only without a transaction, while insert, update and delete run as writes
 * inside one. observeIds instead returns a Flow that rebuilds the id list whenever app_info
 * changes. Depot id lists are saved as text by one shared LicenseConverter, which both write
 * adapters use to encode and both readers use to decode, so the two directions must stay matched.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.AppInfo
import app.jalmetra.db.converters.LicenseConverter
import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AppInfoDao_Impl(
  __db: RoomDatabase,
) : AppInfoDao {
  private val __db: RoomDatabase

  /**
   * One instance serves every bind and read here; fromIntList and toIntList must round-trip, or a
   * list written by insert comes back different from getInstalledApp or getAll.
   */
  private val __licenseConverter: LicenseConverter

  private val __insertAdapterOfAppInfo: EntityInsertAdapter<AppInfo>

  private val __updateAdapterOfAppInfo: EntityDeleteOrUpdateAdapter<AppInfo>
  init {
    this.__db = __db
    this.__licenseConverter = LicenseConverter()
    // INSERT OR REPLACE removes any existing row with the same id and writes the new one, so
    // insert also acts as an upsert; bind slots 1 to 7 follow the column order in the SQL.
    this.__insertAdapterOfAppInfo = object : EntityInsertAdapter<AppInfo>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_info` (`id`,`is_downloaded`,`downloaded_depots`,`dlc_depots`,`branch`,`recovered_install_size_bytes`,`custom_install_path`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppInfo) {
        statement.bindLong(1, entity.id.toLong())
        // SQLite has no boolean type, so true is written as 1 and false as 0; readers treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isDownloaded) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: String = __licenseConverter.fromIntList(entity.downloadedDepots)
        statement.bindText(3, _tmp_1)
        val _tmp_2: String = __licenseConverter.fromIntList(entity.dlcDepots)
        statement.bindText(4, _tmp_2)
        statement.bindText(5, entity.branch)
        statement.bindLong(6, entity.recoveredInstallSizeBytes)
        statement.bindText(7, entity.customInstallPath)
      }
    }
    // Sets all seven columns, then binds id again in slot 8 for the WHERE clause; if no row has
    // that id, nothing changes and nothing is inserted.
    this.__updateAdapterOfAppInfo = object : EntityDeleteOrUpdateAdapter<AppInfo>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_info` SET `id` = ?,`is_downloaded` = ?,`downloaded_depots` = ?,`dlc_depots` = ?,`branch` = ?,`recovered_install_size_bytes` = ?,`custom_install_path` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppInfo) {
        statement.bindLong(1, entity.id.toLong())
        val _tmp: Int = if (entity.isDownloaded) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: String = __licenseConverter.fromIntList(entity.downloadedDepots)
        statement.bindText(3, _tmp_1)
        val _tmp_2: String = __licenseConverter.fromIntList(entity.dlcDepots)
        statement.bindText(4, _tmp_2)
        statement.bindText(5, entity.branch)
        statement.bindLong(6, entity.recoveredInstallSizeBytes)
        statement.bindText(7, entity.customInstallPath)
        // The WHERE id uses the same value as slot 1, so the key is rewritten to itself and the
        // update cannot move a row to another id.
        statement.bindLong(8, entity.id.toLong())
      }
    }
  }

  /**
   * Passes isReadOnly false and inTransaction true, so the write runs in its own transaction.
   */
  public override suspend fun insert(info: AppInfo): Unit = performSuspending(__db, false, true) {
      _connection: SQLiteConnection ->
    __insertAdapterOfAppInfo.insert(_connection, info)
  }

  /**
   * The whole list goes through one block inside a single transaction, so an exception partway
   * through rolls back the rows already inserted in that call.
   */
  public override suspend fun insertAll(list: List<AppInfo>): Unit = performSuspending(__db, false,
      true) { _connection: SQLiteConnection ->
    __insertAdapterOfAppInfo.insert(_connection, list)
  }

  /**
   * The changed-row count from handle is discarded, so updating an id that is not stored returns
   * normally with no effect.
   */
  public override suspend fun update(info: AppInfo): Unit = performSuspending(__db, false, true) {
      _connection: SQLiteConnection ->
    __updateAdapterOfAppInfo.handle(_connection, info)
  }

  /**
   * Reads without a transaction and returns null when no row has the given id.
   */
  public override suspend fun getInstalledApp(id: Int): AppInfo? {
    val _sql: String = "SELECT * FROM app_info WHERE id = ?"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // Positions are looked up by name because SELECT * follows the table layout; a missing
        // column throws here instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsDownloaded: Int = getColumnIndexOrThrow(_stmt, "is_downloaded")
        val _columnIndexOfDownloadedDepots: Int = getColumnIndexOrThrow(_stmt, "downloaded_depots")
        val _columnIndexOfDlcDepots: Int = getColumnIndexOrThrow(_stmt, "dlc_depots")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfRecoveredInstallSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "recovered_install_size_bytes")
        val _columnIndexOfCustomInstallPath: Int = getColumnIndexOrThrow(_stmt,
            "custom_install_path")
        // Only the first step is read, so with id as the filter the result is that row or null
        // when the cursor is empty.
        val _result: AppInfo?
        if (_stmt.step()) {
          val _tmpId: Int
          // The id is stored as a Long and narrowed back to Int, the reverse of toLong when
          // binding.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsDownloaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDownloaded).toInt()
          _tmpIsDownloaded = _tmp != 0
          val _tmpDownloadedDepots: List<Int>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDownloadedDepots)
          // The stored text is decoded back into the depot id list with the same converter that
          // encoded it.
          _tmpDownloadedDepots = __licenseConverter.toIntList(_tmp_1)
          val _tmpDlcDepots: List<Int>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDlcDepots)
          _tmpDlcDepots = __licenseConverter.toIntList(_tmp_2)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpRecoveredInstallSizeBytes: Long
          _tmpRecoveredInstallSizeBytes = _stmt.getLong(_columnIndexOfRecoveredInstallSizeBytes)
          val _tmpCustomInstallPath: String
          _tmpCustomInstallPath = _stmt.getText(_columnIndexOfCustomInstallPath)
          _result =
              AppInfo(_tmpId,_tmpIsDownloaded,_tmpDownloadedDepots,_tmpDlcDepots,_tmpBranch,_tmpRecoveredInstallSizeBytes,_tmpCustomInstallPath)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closed in finally so the statement is released even when a column lookup or the
        // converter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list, not null, for an empty table; with no ORDER BY the row order is up to
   * SQLite.
   */
  public override suspend fun getAll(): List<AppInfo> {
    val _sql: String = "SELECT * FROM app_info"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsDownloaded: Int = getColumnIndexOrThrow(_stmt, "is_downloaded")
        val _columnIndexOfDownloadedDepots: Int = getColumnIndexOrThrow(_stmt, "downloaded_depots")
        val _columnIndexOfDlcDepots: Int = getColumnIndexOrThrow(_stmt, "dlc_depots")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfRecoveredInstallSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "recovered_install_size_bytes")
        val _columnIndexOfCustomInstallPath: Int = getColumnIndexOrThrow(_stmt,
            "custom_install_path")
        val _result: MutableList<AppInfo> = mutableListOf<AppInfo>()
        while (_stmt.step()) {
          val _item: AppInfo
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsDownloaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDownloaded).toInt()
          _tmpIsDownloaded = _tmp != 0
          val _tmpDownloadedDepots: List<Int>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDownloadedDepots)
          _tmpDownloadedDepots = __licenseConverter.toIntList(_tmp_1)
          val _tmpDlcDepots: List<Int>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDlcDepots)
          _tmpDlcDepots = __licenseConverter.toIntList(_tmp_2)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpRecoveredInstallSizeBytes: Long
          _tmpRecoveredInstallSizeBytes = _stmt.getLong(_columnIndexOfRecoveredInstallSizeBytes)
          val _tmpCustomInstallPath: String
          _tmpCustomInstallPath = _stmt.getText(_columnIndexOfCustomInstallPath)
          _item =
              AppInfo(_tmpId,_tmpIsDownloaded,_tmpDownloadedDepots,_tmpDlcDepots,_tmpBranch,_tmpRecoveredInstallSizeBytes,_tmpCustomInstallPath)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeIds(): Flow<List<Int>> {
    val _sql: String = "SELECT id FROM app_info"
    // Registered against app_info: the flow runs the query again after each committed change to it.
    return createFlow(__db, false, arrayOf("app_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          // Index 0 is safe because the query selects only the id column.
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single step runs the delete; an id with no row deletes nothing and does not throw.
   */
  public override suspend fun deleteApp(id: Int): Unit {
    val _sql: String = "DELETE from app_info WHERE id = ?"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no converters to be supplied from outside, since the LicenseConverter used here is
   * built in init.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
