/*
 * Reads and writes game records in the gog_games SQLite table for the GOGGameDao interface, using
 * Room's connection and statement API. Whole-row writes go through three adapters built once in
 * init. Each adapter pairs a fixed SQL text with a bind step that copies the entity's 23 fields
 * into numbered placeholders, turning booleans into 0/1 and lists and AppType into stored values
 * through the two converter fields. Reads prepare a statement, look up each column index by name,
 * step through the rows, rebuild GOGGame objects with the reverse conversions and close the
 * statement in a finally block. Every write runs in a Room transaction and plain reads run
 * read-only outside one; getAll returns a Flow that re-runs its query when the table changes, and
 * four methods only wrap the interface's own default bodies in a transaction.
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

import app.jalmetra.data.GOGGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.enums.AppType

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements GOGGameDao against the one RoomDatabase passed to the constructor. Every query and
 * write opens its connection through that database, so an instance holds no row data of its own,
 * only the adapters and the converters.
 */
@Suppress("UNCHECKED_CAST", "ArrayInDataClass", "RedundantVisibilityModifier")
public class GOGGameDao_Impl(
  __db: RoomDatabase,
) : GOGGameDao {
  /**
   * Database handle that every method opens its connection from; assigned in init from the
   * constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Full-row insert used by insert(). When a new row clashes with a uniqueness constraint, the old
   * row is deleted and replaced, so none of its column values survive.
   */
  private val __insertAdapterOfGOGGame: EntityInsertAdapter<GOGGame>

  /**
   * Deletes by id alone. Only entity.id is bound, so the other fields of the passed game have no
   * effect on which row is removed.
   */
  private val __deleteAdapterOfGOGGame: EntityDeleteOrUpdateAdapter<GOGGame>

  /**
   * Full-row update keyed by id. A game whose id matches no row changes nothing and raises no
   * error.
   */
  private val __updateAdapterOfGOGGame: EntityDeleteOrUpdateAdapter<GOGGame>

  /**
   * Turns the genres, languages and installedDlcIds lists into stored text and back. The same
   * instance serves both directions, so whatever fromStringList writes must be readable by
   * toStringList.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  /**
   * Maps AppType to the integer kept in the type column and back again.
   */
  private val __appConverter: AppConverter = AppConverter()
  /**
   * Builds the three adapters once per DAO. bind addresses placeholders by position, not by name,
   * so each adapter's bind order must match the column list in its SQL.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGOGGame = object : EntityInsertAdapter<GOGGame>() {
      // Placeholders 1 to 23 follow the column list from left to right. A column added to GOGGame
      // must be added here, to the VALUES count and to bind, all in the same position.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `gog_games` (`id`,`title`,`slug`,`download_size`,`install_size`,`is_installed`,`install_path`,`image_url`,`icon_url`,`background_url`,`vertical_cover_url`,`description`,`release_date`,`developer`,`publisher`,`genres`,`languages`,`last_played`,`play_time`,`type`,`exclude`,`hidden`,`installed_dlc_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills the insert placeholders from the entity. Each field is bound as text or as an
      // integer, and there is no null branch.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        // Text fields are bound exactly as given. Blank values are therefore stored as empty
        // strings, which is what the metadata queries further down test for.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.slug)
        // The two sizes, and below them last_played and play_time, are stored as 64-bit integers
        // without conversion.
        statement.bindLong(4, entity.downloadSize)
        statement.bindLong(5, entity.installSize)
        // Booleans are stored as 1 or 0. The readers treat any non-zero value as true.
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.installPath)
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.iconUrl)
        statement.bindText(10, entity.backgroundUrl)
        statement.bindText(11, entity.verticalCoverUrl)
        statement.bindText(12, entity.description)
        statement.bindText(13, entity.releaseDate)
        statement.bindText(14, entity.developer)
        statement.bindText(15, entity.publisher)
        // Each list is stored as a single text value through the converter. An empty list goes
        // through the same call.
        val _tmp_1: String = __gOGConverter.fromStringList(entity.genres)
        statement.bindText(16, _tmp_1)
        val _tmp_2: String = __gOGConverter.fromStringList(entity.languages)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.lastPlayed)
        statement.bindLong(19, entity.playTime)
        // AppType is stored as the converter's integer code, widened to Long for the bind call.
        statement.bindLong(20, __appConverter.fromAppType(entity.type).toLong())
        val _tmp_3: Int = if (entity.exclude) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.hidden) 1 else 0
        statement.bindLong(22, _tmp_4.toLong())
        // Last placeholder. It must stay in step with installed_dlc_ids, the final column in the
        // INSERT list.
        val _tmp_5: String = __gOGConverter.fromStringList(entity.installedDlcIds)
        statement.bindText(23, _tmp_5)
      }
    }
    this.__deleteAdapterOfGOGGame = object : EntityDeleteOrUpdateAdapter<GOGGame>() {
      // Matches on the id column only.
      protected override fun createQuery(): String = "DELETE FROM `gog_games` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        // Binds just the id. If no row has that id, the statement removes nothing.
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfGOGGame = object : EntityDeleteOrUpdateAdapter<GOGGame>() {
      // SET writes the entity's own id and WHERE matches the same value, so this path cannot move
      // a row to a new id. OR ABORT undoes only this statement on a constraint violation and
      // raises the error to the caller.
      protected override fun createQuery(): String = "UPDATE OR ABORT `gog_games` SET `id` = ?,`title` = ?,`slug` = ?,`download_size` = ?,`install_size` = ?,`is_installed` = ?,`install_path` = ?,`image_url` = ?,`icon_url` = ?,`background_url` = ?,`vertical_cover_url` = ?,`description` = ?,`release_date` = ?,`developer` = ?,`publisher` = ?,`genres` = ?,`languages` = ?,`last_played` = ?,`play_time` = ?,`type` = ?,`exclude` = ?,`hidden` = ?,`installed_dlc_ids` = ? WHERE `id` = ?"

      // Binds placeholders 1 to 23 with the same order and conversions as the insert adapter, then
      // placeholder 24 for the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.slug)
        statement.bindLong(4, entity.downloadSize)
        statement.bindLong(5, entity.installSize)
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.installPath)
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.iconUrl)
        statement.bindText(10, entity.backgroundUrl)
        statement.bindText(11, entity.verticalCoverUrl)
        statement.bindText(12, entity.description)
        statement.bindText(13, entity.releaseDate)
        statement.bindText(14, entity.developer)
        statement.bindText(15, entity.publisher)
        val _tmp_1: String = __gOGConverter.fromStringList(entity.genres)
        statement.bindText(16, _tmp_1)
        val _tmp_2: String = __gOGConverter.fromStringList(entity.languages)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.lastPlayed)
        statement.bindLong(19, entity.playTime)
        statement.bindLong(20, __appConverter.fromAppType(entity.type).toLong())
        val _tmp_3: Int = if (entity.exclude) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.hidden) 1 else 0
        statement.bindLong(22, _tmp_4.toLong())
        val _tmp_5: String = __gOGConverter.fromStringList(entity.installedDlcIds)
        statement.bindText(23, _tmp_5)
        // Placeholder 24 is the WHERE id. It carries the same value as placeholder 1, so the row
        // is located by the key the entity already holds.
        statement.bindText(24, entity.id)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction. Because the SQL is INSERT OR
   * REPLACE, a clash with an existing row replaces that row entirely, which also overwrites its
   * is_installed and install_path with the passed values.
   */
  public override suspend fun insert(game: GOGGame): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGOGGame.insert(_connection, game)
  }

  /**
   * Writes every column of the matching row inside a transaction. The affected-row count from
   * handle is dropped, so the caller never learns that an id was missing.
   */
  public override suspend fun update(game: GOGGame): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGOGGame.handle(_connection, game)
  }

  /**
   * Runs the interface's default body inside one transaction. All statements it issues commit
   * together, or none do if it throws.
   */
  public override suspend fun updateInstalledDlcIds(gameId: String, dlcIds: Collection<String>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.updateInstalledDlcIds(gameId, dlcIds)
  }

  /**
   * Same transaction wrapping as updateInstalledDlcIds, here around the interface's own
   * setInstalledDlcIds body.
   */
  public override suspend fun setInstalledDlcIds(gameId: String, dlcIds: Collection<String>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.setInstalledDlcIds(gameId, dlcIds)
  }

  /**
   * Wraps the default applyHiddenFlags in a transaction. Whatever statements it runs see one
   * consistent table state and are rolled back together on failure.
   */
  public override suspend fun applyHiddenFlags(hiddenIds: Collection<String>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.applyHiddenFlags(hiddenIds)
  }

  /**
   * Wraps the default upsertPreservingInstallStatus so that a whole list of games is applied as
   * one transaction. An exception partway through leaves the table as it was before the call.
   */
  public override suspend fun upsertPreservingInstallStatus(games: List<GOGGame>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.upsertPreservingInstallStatus(games)
  }

  /**
   * Returns the row with this id, or null when no row matches.
   */
  public override suspend fun getById(gameId: String): GOGGame? {
    // Selects every column, so the column lookups below fail at once if the table lacks any of
    // them.
    val _sql: String = "SELECT * FROM gog_games WHERE id = ?"
    // Uses a read-only connection with no transaction, since a single SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are 1-based, and the only one here is the id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameId)
        // Finds each column's position by name instead of assuming the SELECT * order.
        // getColumnIndexOrThrow throws when a name is absent, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        // Only the first row is read. If a second row had the same id, it would be ignored.
        val _result: GOGGame?
        if (_stmt.step()) {
          // Reads each field column by column, using the same conversions the adapters applied
          // when writing. getText and getLong read the current row, so they are valid only after
          // step() has returned true.
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          // Turns the stored 0/1 back into a Boolean; any non-zero integer reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          // Turns the text produced by fromStringList back into a list.
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          // Narrows the Long to Int before the AppType lookup, matching the Int the converter
          // produced when the row was written.
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          // Named arguments tie each value to its field, so this call does not depend on GOGGame's
          // parameter order.
          _result = GOGGame(
            id = _tmpId,
            title = _tmpTitle,
            slug = _tmpSlug,
            downloadSize = _tmpDownloadSize,
            installSize = _tmpInstallSize,
            isInstalled = _tmpIsInstalled,
            installPath = _tmpInstallPath,
            imageUrl = _tmpImageUrl,
            iconUrl = _tmpIconUrl,
            backgroundUrl = _tmpBackgroundUrl,
            verticalCoverUrl = _tmpVerticalCoverUrl,
            description = _tmpDescription,
            releaseDate = _tmpReleaseDate,
            developer = _tmpDeveloper,
            publisher = _tmpPublisher,
            genres = _tmpGenres,
            languages = _tmpLanguages,
            lastPlayed = _tmpLastPlayed,
            playTime = _tmpPlayTime,
            type = _tmpType,
            exclude = _tmpExclude,
            hidden = _tmpHidden,
            installedDlcIds = _tmpInstalledDlcIds,
          )
        } else {
          // When no row matches, the method returns null instead of throwing.
          _result = null
        }
        // The block's value is what performSuspending hands back to the caller.
        _result
      } finally {
        // Closes the statement on every path, including when a column lookup or a converter
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the non-excluded games sorted by title. It emits again whenever the gog_games table is
   * written through this database, so collectors see inserts, hidden-flag changes and install
   * changes without querying again.
   */
  public override fun getAll(): Flow<List<GOGGame>> {
    // exclude = 0 drops excluded rows, but hidden rows are still returned, so any filtering on
    // hidden is left to callers.
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC"
    // Room watches only the table listed here, so a write to any other table triggers no new
    // emission. The block runs outside a transaction.
    return createFlow(__db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once per run of the query, before the row loop starts.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        // Starts empty, so with no matching rows the flow emits an empty list, not null.
        val _result: MutableList<GOGGame> = mutableListOf()
        // step() returns false after the last row, which ends the loop.
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          // Positional constructor call. Unlike the named call in getById, the argument order here
          // must match GOGGame's primary constructor exactly.
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        // The list returned here becomes the flow's next emission.
        _result
      } finally {
        // Closed after each run; the next table change prepares a fresh statement.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getAll, with the same filter and order, returned once instead of observed.
   */
  public override suspend fun getAllAsList(): List<GOGGame> {
    // Same SQL text as getAll, so at any given moment both return the same rows in the same order.
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC"
    // Read-only connection, no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        // The list stays empty when the table is empty or every row is excluded.
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          // Argument positions must follow GOGGame's constructor. If the constructor were
          // reordered, same-typed fields such as the URL strings would be swapped silently.
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns installed, non-excluded games sorted by title. A row counts as installed only when
   * is_installed holds exactly 1, which is the value the adapters and updateInstallState write for
   * true.
   */
  public override suspend fun getInstalledGames(): List<GOGGame> {
    val _sql: String = "SELECT * FROM gog_games WHERE is_installed = 1 AND exclude = 0 ORDER BY title ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        // Hidden rows are kept in this result too.
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns non-excluded games that are not installed. The query has no ORDER BY, so callers
   * cannot rely on any row order.
   */
  public override suspend fun getNonInstalledGames(): List<GOGGame> {
    // is_installed = 0 is the exact complement of the installed query only while the column holds
    // nothing but 0 or 1.
    val _sql: String = "SELECT * FROM gog_games WHERE is_installed = 0 AND exclude = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        // Each row becomes one GOGGame, decoded the same way as in the other list reads.
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id of every row, excluded and hidden rows included, in no guaranteed order.
   */
  public override suspend fun getAllGameIdsIncludingExcluded(): List<String> {
    val _sql: String = "SELECT id FROM gog_games"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is the id.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        // An empty table gives an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists non-excluded games that lack at least one of the fields fillGamesDbInfo fills: cover,
   * developer or release date. For example, a row with a cover and a developer but release_date
   * 'null' is listed; a row with all three set is not.
   */
  public override suspend fun getGameIdsMissingGamesDbInfo(): List<String> {
    // release_date counts as missing when it is empty or holds the literal text 'null'. The same
    // IN list appears in fillGamesDbInfo's release_date rule, so the two must change together.
    val _sql: String =
        "SELECT id FROM gog_games WHERE exclude = 0 AND (vertical_cover_url = '' OR developer = '' OR release_date IN ('', 'null'))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Single selected column, read at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        // The list is empty when every non-excluded game already has all three fields.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row with is_installed = 0, excluded and hidden rows included, and keeps
   * installed rows. Runs inside a write transaction.
   */
  public override suspend fun deleteAllNonInstalledGames(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM gog_games WHERE is_installed = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // One step() runs the DELETE to completion; there are no result rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills blank metadata for one game without overwriting values already present, in a single
   * UPDATE run inside a transaction. Example: a row with an empty cover, developer 'A' and
   * release_date 'null' is called with cover 'c', developer 'B', publisher '' and release date
   * 'd'. It ends with cover 'c', developer still 'A', publisher unchanged because the argument is
   * empty, and release_date 'd'.
   */
  public override suspend fun fillGamesDbInfo(
    gameId: String,
    verticalCoverUrl: String,
    developer: String,
    publisher: String,
    releaseDate: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE gog_games SET vertical_cover_url = CASE WHEN vertical_cover_url = '' AND ? != '' THEN ? ELSE vertical_cover_url END, developer = CASE WHEN developer = '' AND ? != '' THEN ? ELSE developer END, publisher = CASE WHEN publisher = '' AND ? != '' THEN ? ELSE publisher END, release_date = CASE WHEN ? != '' AND (release_date IN ('', 'null') OR developer = '') THEN ? ELSE release_date END WHERE id = ?"
    // In SQLite, every SET expression sees the row as it was before the UPDATE. So the developer =
    // '' test in the release_date rule checks the old developer, even when the same statement
    // fills developer. The release date is therefore also replaced when the developer was blank,
    // not only when the date is blank or 'null'.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Each CASE uses its argument twice, once in the non-empty test and once as the new value.
      // Every value is therefore bound to two consecutive placeholders: 1-2 cover, 3-4 developer,
      // 5-6 publisher, 7-8 release date, and 9 the id.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, verticalCoverUrl)
      _argIndex = 2
      _stmt.bindText(_argIndex, verticalCoverUrl)
      _argIndex = 3
      _stmt.bindText(_argIndex, developer)
      _argIndex = 4
      _stmt.bindText(_argIndex, developer)
      _argIndex = 5
      _stmt.bindText(_argIndex, publisher)
      _argIndex = 6
      _stmt.bindText(_argIndex, publisher)
      _argIndex = 7
      _stmt.bindText(_argIndex, releaseDate)
      _argIndex = 8
      _stmt.bindText(_argIndex, releaseDate)
      _argIndex = 9
      _stmt.bindText(_argIndex, gameId)
      // An id that matches no row updates nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the install flag, path and size of one game together, overwriting whatever was stored.
   * Passing isInstalled false still writes the given path and size.
   */
  public override suspend fun updateInstallState(
    gameId: String,
    isInstalled: Boolean,
    installPath: String,
    installSize: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE gog_games SET is_installed = ?, install_path = ?, install_size = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // true is written as 1, the value getInstalledGames filters on.
      val _tmp: Int = if (isInstalled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, installPath)
      _argIndex = 3
      _stmt.bindLong(_argIndex, installSize)
      _argIndex = 4
      _stmt.bindText(_argIndex, gameId)
      // If no row has this id, nothing changes and nothing reports it.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Updates install_size only while the game is not installed, so a size stored by
   * updateInstallState for an installed game is left alone. An installed or unknown id changes
   * nothing.
   */
  public override suspend fun updateStoreInstallSize(gameId: String, installSize: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE gog_games SET install_size = ? WHERE id = ? AND is_installed = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Binds the size first and the id second, matching the placeholder order in the SQL.
      _stmt.bindLong(_argIndex, installSize)
      _argIndex = 2
      _stmt.bindText(_argIndex, gameId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets hidden to 0 on every row, excluded ones included. If markHidden is called next with a set
   * of ids, the table ends with exactly those ids hidden.
   */
  public override suspend fun clearHiddenFlags(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE gog_games SET hidden = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets hidden = 1 for each listed id. Ids not in the table are skipped, and rows that are not
   * listed keep their current flag.
   */
  public override suspend fun markHidden(ids: Collection<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE gog_games SET hidden = 1 WHERE id IN (")
    // Each id uses one host parameter, so the size of the collection is bounded by SQLite's limit
    // on parameters per statement.
    val _inputSize: Int = ids.size
    // An empty collection adds no placeholder and gives IN (), which SQLite accepts and which
    // matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Binds the ids in iteration order, starting at placeholder 1. A duplicate id only repeats
      // in the list, and its row is still marked once.
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // One step() runs the whole UPDATE.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the type converters that must be supplied from outside. The list is empty, matching
   * the two converters this class creates itself as fields.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
