package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.AmazonGame

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements AmazonGameDao over the amazon_games table.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AmazonGameDao_Impl(
  __db: RoomDatabase,
) : AmazonGameDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAmazonGame: EntityInsertAdapter<AmazonGame>
  init {
    this.__db = __db
    this.__insertAdapterOfAmazonGame = object : EntityInsertAdapter<AmazonGame>() {
      // A zero id asks SQLite for a new one; a stored id replaces that row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `amazon_games` (`app_id`,`product_id`,`entitlement_id`,`title`,`is_installed`,`install_path`,`art_url`,`hero_url`,`purchased_date`,`developer`,`publisher`,`release_date`,`download_size`,`install_size`,`version_id`,`product_sku`,`last_played`,`play_time_minutes`,`product_json`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AmazonGame) {
        statement.bindLong(1, entity.appId.toLong())
        statement.bindText(2, entity.productId)
        statement.bindText(3, entity.entitlementId)
        statement.bindText(4, entity.title)
        statement.bindLong(5, if (entity.isInstalled) 1L else 0L)
        statement.bindText(6, entity.installPath)
        statement.bindText(7, entity.artUrl)
        statement.bindText(8, entity.heroUrl)
        statement.bindText(9, entity.purchasedDate)
        statement.bindText(10, entity.developer)
        statement.bindText(11, entity.publisher)
        statement.bindText(12, entity.releaseDate)
        statement.bindLong(13, entity.downloadSize)
        statement.bindLong(14, entity.installSize)
        statement.bindText(15, entity.versionId)
        statement.bindText(16, entity.productSku)
        statement.bindLong(17, entity.lastPlayed)
        statement.bindLong(18, entity.playTimeMinutes)
        statement.bindText(19, entity.productJson)
      }
    }
  }

  public override suspend fun insert(game: AmazonGame): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAmazonGame.insert(_connection, game)
  }

  public override suspend fun getAllAsList(): List<AmazonGame> {
    val _sql: String = "SELECT * FROM amazon_games ORDER BY title ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "product_id")
        val _columnIndexOfEntitlementId: Int = getColumnIndexOrThrow(_stmt, "entitlement_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfArtUrl: Int = getColumnIndexOrThrow(_stmt, "art_url")
        val _columnIndexOfHeroUrl: Int = getColumnIndexOrThrow(_stmt, "hero_url")
        val _columnIndexOfPurchasedDate: Int = getColumnIndexOrThrow(_stmt, "purchased_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
        val _columnIndexOfProductSku: Int = getColumnIndexOrThrow(_stmt, "product_sku")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "play_time_minutes")
        val _columnIndexOfProductJson: Int = getColumnIndexOrThrow(_stmt, "product_json")
        val _result: MutableList<AmazonGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: AmazonGame
          val _tmpAppId: Int
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpProductId: String
          _tmpProductId = _stmt.getText(_columnIndexOfProductId)
          val _tmpEntitlementId: String
          _tmpEntitlementId = _stmt.getText(_columnIndexOfEntitlementId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpArtUrl: String
          _tmpArtUrl = _stmt.getText(_columnIndexOfArtUrl)
          val _tmpHeroUrl: String
          _tmpHeroUrl = _stmt.getText(_columnIndexOfHeroUrl)
          val _tmpPurchasedDate: String
          _tmpPurchasedDate = _stmt.getText(_columnIndexOfPurchasedDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpProductSku: String
          _tmpProductSku = _stmt.getText(_columnIndexOfProductSku)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTimeMinutes: Long
          _tmpPlayTimeMinutes = _stmt.getLong(_columnIndexOfPlayTimeMinutes)
          val _tmpProductJson: String
          _tmpProductJson = _stmt.getText(_columnIndexOfProductJson)
          _item = AmazonGame(_tmpAppId,_tmpProductId,_tmpEntitlementId,_tmpTitle,_tmpIsInstalled,_tmpInstallPath,_tmpArtUrl,_tmpHeroUrl,_tmpPurchasedDate,_tmpDeveloper,_tmpPublisher,_tmpReleaseDate,_tmpDownloadSize,_tmpInstallSize,_tmpVersionId,_tmpProductSku,_tmpLastPlayed,_tmpPlayTimeMinutes,_tmpProductJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAppIds(): Flow<List<Int>> {
    val _sql: String = "SELECT app_id FROM amazon_games"
    // Registered against amazon_games: the flow runs the query again after each committed change to it.
    return createFlow(__db, false, arrayOf("amazon_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every field maps to an SQLite type directly, so no converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
