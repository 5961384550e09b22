/*
 * Stores and loads StoreGame rows in the store_games table through Room. On writes it binds each
 * entity's fields to numbered statement parameters, and on reads it rebuilds entities column by
 * column. The insert, delete and update adapters are built once in init and fix both the SQL and
 * the binding order; the suspend write methods pass them the connection that performSuspending
 * opens. Each read prepares a statement, looks up column indexes by name, steps through the rows
 * and closes the statement in a finally block. observeAll is the only method that returns a Flow,
 * and replaceLibrary runs the interface's default body as one transaction.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.StoreGame
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every adapter and query in this class runs against the single RoomDatabase passed in here, which
 * init stores in the private field below.
 */
public class StoreGameDao_Impl(
  __db: RoomDatabase,
) : StoreGameDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertAll, so the INSERT text and its bind order are fixed
   * for the lifetime of the instance.
   */
  private val __insertAdapterOfStoreGame: EntityInsertAdapter<StoreGame>

  private val __deleteAdapterOfStoreGame: EntityDeleteOrUpdateAdapter<StoreGame>

  private val __updateAdapterOfStoreGame: EntityDeleteOrUpdateAdapter<StoreGame>

  init {
    this.__db = __db
    this.__insertAdapterOfStoreGame = object : EntityInsertAdapter<StoreGame>() {
      // INSERT OR REPLACE makes a row whose key conflicts with an existing row replace that row
      // instead of failing. nullif(?, 0) writes an appId of 0 as NULL and writes any other appId
      // unchanged, so an appId of 7 is stored as 7.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `store_games` (`app_id`,`source`,`product_id`,`title`,`icon_url`,`cover_url`,`hero_url`,`developer`,`release_date`,`download_size`,`is_installed`,`install_path`,`install_size`,`installed_version`,`latest_version`,`unsupported_reason`,`metadata`,`last_played`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StoreGame) {
        // Bind positions must follow the column list in the INSERT text: 1 is app_id, 10 is
        // download_size, 11 is is_installed and 18 is last_played. Reordering one side without the
        // other stores values in the wrong columns.
        statement.bindLong(1, entity.appId.toLong())
        statement.bindText(2, entity.source)
        statement.bindText(3, entity.productId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.iconUrl)
        statement.bindText(6, entity.coverUrl)
        statement.bindText(7, entity.heroUrl)
        statement.bindText(8, entity.developer)
        statement.bindText(9, entity.releaseDate)
        statement.bindLong(10, entity.downloadSize)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers below
        // turn any nonzero value back into true.
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindText(12, entity.installPath)
        statement.bindLong(13, entity.installSize)
        statement.bindText(14, entity.installedVersion)
        statement.bindText(15, entity.latestVersion)
        statement.bindText(16, entity.unsupportedReason)
        statement.bindText(17, entity.metadata)
        statement.bindLong(18, entity.lastPlayed)
      }
    }
    this.__deleteAdapterOfStoreGame = object : EntityDeleteOrUpdateAdapter<StoreGame>() {
      // Only the entity's appId is bound; every other field of the StoreGame passed in plays no
      // part in which row is deleted.
      protected override fun createQuery(): String = "DELETE FROM `store_games` WHERE `app_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StoreGame) {
        statement.bindLong(1, entity.appId.toLong())
      }
    }
    this.__updateAdapterOfStoreGame = object : EntityDeleteOrUpdateAdapter<StoreGame>() {
      // OR ABORT makes a constraint violation cancel this statement and raise an error. The row is
      // matched by its current app_id, and a game with no matching row changes nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `store_games` SET `app_id` = ?,`source` = ?,`product_id` = ?,`title` = ?,`icon_url` = ?,`cover_url` = ?,`hero_url` = ?,`developer` = ?,`release_date` = ?,`download_size` = ?,`is_installed` = ?,`install_path` = ?,`install_size` = ?,`installed_version` = ?,`latest_version` = ?,`unsupported_reason` = ?,`metadata` = ?,`last_played` = ? WHERE `app_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StoreGame) {
        statement.bindLong(1, entity.appId.toLong())
        statement.bindText(2, entity.source)
        statement.bindText(3, entity.productId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.iconUrl)
        statement.bindText(6, entity.coverUrl)
        statement.bindText(7, entity.heroUrl)
        statement.bindText(8, entity.developer)
        statement.bindText(9, entity.releaseDate)
        statement.bindLong(10, entity.downloadSize)
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindText(12, entity.installPath)
        statement.bindLong(13, entity.installSize)
        statement.bindText(14, entity.installedVersion)
        statement.bindText(15, entity.latestVersion)
        statement.bindText(16, entity.unsupportedReason)
        statement.bindText(17, entity.metadata)
        statement.bindLong(18, entity.lastPlayed)
        // Parameter 19 feeds the WHERE clause. Because it is the same appId bound at position 1,
        // the update rewrites every other column of that row but leaves its key as it was.
        statement.bindLong(19, entity.appId.toLong())
      }
    }
  }

  /**
   * The flags mark this call as a write that runs inside a transaction. If one insert in the list
   * fails, the transaction is rolled back and none of the list's rows remain.
   */
  public override suspend fun insertAll(list: List<StoreGame>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfStoreGame.insert(_connection, list)
  }

  /**
   * handleMultiple runs the DELETE once for each entity inside a single transaction. An entity
   * whose appId matches no row is passed over without an error.
   */
  public override suspend fun delete(list: List<StoreGame>): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfStoreGame.handleMultiple(_connection, list)
  }

  /**
   * Uses the same write-in-transaction flags as insertAll, but updates exactly one entity.
   */
  public override suspend fun update(game: StoreGame): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfStoreGame.handle(_connection, game)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceLibrary(source: String, owned: List<StoreGame>): Unit =
      performInTransactionSuspending(__db) {
    // The default body's statements all share this transaction, so if it throws, everything it did
    // before the failure is rolled back together.
    super@StoreGameDao_Impl.replaceLibrary(source, owned)
  }

  /**
   * The Flow emits a fresh, fully rebuilt list each time it runs, rather than a change set.
   */
  public override fun observeAll(): Flow<List<StoreGame>> {
    // COLLATE NOCASE sorts titles without regard to ASCII letter case. For example, "alpha",
    // "Beta", "gamma" come out in that order, whereas a plain binary sort would put "Beta" first.
    val _sql: String = "SELECT * FROM store_games ORDER BY title COLLATE NOCASE ASC"
    // Passing "store_games" as the observed table makes the query run again, and the Flow emit
    // again, after writes that change that table.
    return createFlow(__db, false, arrayOf("store_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name rather than assumed from the SELECT * order. If a
        // column is missing, this throws before any row is read.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
        val _columnIndexOfHeroUrl: Int = getColumnIndexOrThrow(_stmt, "hero_url")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfInstalledVersion: Int = getColumnIndexOrThrow(_stmt, "installed_version")
        val _columnIndexOfLatestVersion: Int = getColumnIndexOrThrow(_stmt, "latest_version")
        val _columnIndexOfUnsupportedReason: Int = getColumnIndexOrThrow(_stmt, "unsupported_reason")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        // The list starts empty and stays empty when the table has no rows, so subscribers receive
        // an empty list rather than nothing.
        val _result: MutableList<StoreGame> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: StoreGame
          val _tmpAppId: Int
          // app_id is read as a Long and narrowed to Int, matching the toLong() widening used when
          // it was bound.
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          val _tmpHeroUrl: String
          _tmpHeroUrl = _stmt.getText(_columnIndexOfHeroUrl)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          // Any nonzero stored value counts as installed, so 1 reads back as true and 0 as false.
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpInstalledVersion: String
          _tmpInstalledVersion = _stmt.getText(_columnIndexOfInstalledVersion)
          val _tmpLatestVersion: String
          _tmpLatestVersion = _stmt.getText(_columnIndexOfLatestVersion)
          val _tmpUnsupportedReason: String
          _tmpUnsupportedReason = _stmt.getText(_columnIndexOfUnsupportedReason)
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          // The arguments are positional, so their order must match StoreGame's constructor
          // parameters exactly.
          _item = StoreGame(_tmpAppId,_tmpSource,_tmpProductId,_tmpTitle,_tmpIconUrl,_tmpCoverUrl,_tmpHeroUrl,_tmpDeveloper,_tmpReleaseDate,_tmpDownloadSize,_tmpIsInstalled,_tmpInstallPath,_tmpInstallSize,_tmpInstalledVersion,_tmpLatestVersion,_tmpUnsupportedReason,_tmpMetadata,_tmpLastPlayed)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block closes the prepared statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a read-only call outside a transaction.
   */
  public override suspend fun getByAppId(appId: Int): StoreGame? {
    val _sql: String = "SELECT * FROM store_games WHERE app_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // app_id is the only parameter, at position 1, widened to Long for binding.
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
        val _columnIndexOfHeroUrl: Int = getColumnIndexOrThrow(_stmt, "hero_url")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfInstalledVersion: Int = getColumnIndexOrThrow(_stmt, "installed_version")
        val _columnIndexOfLatestVersion: Int = getColumnIndexOrThrow(_stmt, "latest_version")
        val _columnIndexOfUnsupportedReason: Int = getColumnIndexOrThrow(_stmt, "unsupported_reason")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _result: StoreGame?
        if (_stmt.step()) {
          // Uses named arguments, so unlike the positional constructor calls elsewhere in this
          // class, it does not depend on parameter order.
          _result = StoreGame(appId = _stmt.getLong(_columnIndexOfAppId).toInt(),source = _stmt.getText(_columnIndexOfSource),productId = _stmt.getText(_columnIndexOfProductId),title = _stmt.getText(_columnIndexOfTitle),iconUrl = _stmt.getText(_columnIndexOfIconUrl),coverUrl = _stmt.getText(_columnIndexOfCoverUrl),heroUrl = _stmt.getText(_columnIndexOfHeroUrl),developer = _stmt.getText(_columnIndexOfDeveloper),releaseDate = _stmt.getText(_columnIndexOfReleaseDate),downloadSize = _stmt.getLong(_columnIndexOfDownloadSize),isInstalled = _stmt.getLong(_columnIndexOfIsInstalled).toInt() != 0,installPath = _stmt.getText(_columnIndexOfInstallPath),installSize = _stmt.getLong(_columnIndexOfInstallSize),installedVersion = _stmt.getText(_columnIndexOfInstalledVersion),latestVersion = _stmt.getText(_columnIndexOfLatestVersion),unsupportedReason = _stmt.getText(_columnIndexOfUnsupportedReason),metadata = _stmt.getText(_columnIndexOfMetadata),lastPlayed = _stmt.getLong(_columnIndexOfLastPlayed))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for the given source in whatever order SQLite yields them, since the query
   * has no ORDER BY. A source with no rows gives an empty list.
   */
  public override suspend fun getBySource(source: String): List<StoreGame> {
    val _sql: String = "SELECT * FROM store_games WHERE source = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
        val _columnIndexOfHeroUrl: Int = getColumnIndexOrThrow(_stmt, "hero_url")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfInstalledVersion: Int = getColumnIndexOrThrow(_stmt, "installed_version")
        val _columnIndexOfLatestVersion: Int = getColumnIndexOrThrow(_stmt, "latest_version")
        val _columnIndexOfUnsupportedReason: Int = getColumnIndexOrThrow(_stmt, "unsupported_reason")
        val _columnIndexOfMetadata: Int = getColumnIndexOrThrow(_stmt, "metadata")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _result: MutableList<StoreGame> = mutableListOf()
        // Same row-by-row mapping as observeAll. Any change to one of these column readers has to
        // be made in all three.
        while (_stmt.step()) {
          val _item: StoreGame
          val _tmpAppId: Int
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpCoverUrl: String
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          val _tmpHeroUrl: String
          _tmpHeroUrl = _stmt.getText(_columnIndexOfHeroUrl)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpInstalledVersion: String
          _tmpInstalledVersion = _stmt.getText(_columnIndexOfInstalledVersion)
          val _tmpLatestVersion: String
          _tmpLatestVersion = _stmt.getText(_columnIndexOfLatestVersion)
          val _tmpUnsupportedReason: String
          _tmpUnsupportedReason = _stmt.getText(_columnIndexOfUnsupportedReason)
          val _tmpMetadata: String
          _tmpMetadata = _stmt.getText(_columnIndexOfMetadata)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          _item = StoreGame(_tmpAppId,_tmpSource,_tmpProductId,_tmpTitle,_tmpIconUrl,_tmpCoverUrl,_tmpHeroUrl,_tmpDeveloper,_tmpReleaseDate,_tmpDownloadSize,_tmpIsInstalled,_tmpInstallPath,_tmpInstallSize,_tmpInstalledVersion,_tmpLatestVersion,_tmpUnsupportedReason,_tmpMetadata,_tmpLastPlayed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets unsupported_reason to the empty string, but only on rows of the given source whose
   * current reason appears in reasons. Rows with any other reason keep it.
   */
  public override suspend fun clearUnsupportedReasons(source: String, reasons: List<String>): Unit {
    // The SQL is assembled at call time because the number of placeholders in the IN list depends
    // on reasons.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE store_games SET unsupported_reason = '' WHERE source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND unsupported_reason IN (")
    val _inputSize: Int = reasons.size
    // appendPlaceholders adds one comma-separated "?" per reason. For example, two reasons give
    // "IN (?,?)", so the statement has three parameters in total.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        // Position 1 already holds source, so the reasons fill positions 2 onward. With reasons
        // ["a","b"], "a" is bound at 2 and "b" at 3.
        _argIndex = 2
        for (_item: String in reasons) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step() runs the UPDATE. No rows come back, so the result is not examined.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a source's rows that are marked not installed and keeps its installed rows.
   * is_installed = 0 matches exactly the rows written with isInstalled false.
   */
  public override suspend fun deleteNotInstalled(source: String): Unit {
    val _sql: String = "DELETE FROM store_games WHERE source = ? AND is_installed = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        // One step() runs the DELETE. A source with no matching rows deletes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is bound and read directly as text or long, with
     * booleans handled inline, so no converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
