package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.SteamLicense
import app.jalmetra.db.converters.LicenseConverter

import kotlin.reflect.KClass

/**
 * Implements SteamLicenseDao over the steam_license table. The owner, app and depot id lists go
 * through LicenseConverter.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SteamLicenseDao_Impl(
  __db: RoomDatabase,
) : SteamLicenseDao {
  private val __db: RoomDatabase

  private val __licenseConverter: LicenseConverter = LicenseConverter()

  private val __insertAdapterOfSteamLicense: EntityInsertAdapter<SteamLicense>
  init {
    this.__db = __db
    this.__insertAdapterOfSteamLicense = object : EntityInsertAdapter<SteamLicense>() {
      // OR REPLACE overwrites a licence that is listed again.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `steam_license` (`packageId`,`last_change_number`,`time_created`,`time_next_process`,`minute_limit`,`minutes_used`,`payment_method`,`license_flags`,`purchase_code`,`license_type`,`territory_code`,`access_token`,`owner_account_id`,`master_package_id`,`app_ids`,`depot_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SteamLicense) {
        statement.bindLong(1, entity.packageId.toLong())
        statement.bindLong(2, entity.lastChangeNumber.toLong())
        statement.bindLong(3, entity.timeCreated)
        statement.bindLong(4, entity.timeNextProcess)
        statement.bindLong(5, entity.minuteLimit.toLong())
        statement.bindLong(6, entity.minutesUsed.toLong())
        statement.bindLong(7, entity.paymentMethod.toLong())
        statement.bindLong(8, entity.licenseFlags.toLong())
        statement.bindText(9, entity.purchaseCode)
        statement.bindLong(10, entity.licenseType.toLong())
        statement.bindLong(11, entity.territoryCode.toLong())
        statement.bindLong(12, entity.accessToken)
        val _tmp: String = __licenseConverter.fromIntList(entity.ownerAccountId)
        statement.bindText(13, _tmp)
        statement.bindLong(14, entity.masterPackageId.toLong())
        val _tmp_1: String = __licenseConverter.fromIntList(entity.appIds)
        statement.bindText(15, _tmp_1)
        val _tmp_2: String = __licenseConverter.fromIntList(entity.depotIds)
        statement.bindText(16, _tmp_2)
      }
    }
  }

  /**
   * Writes take a writable connection inside a transaction.
   */
  public override suspend fun insertAll(licenses: List<SteamLicense>): Unit = performSuspending(__db, false, true) {
      _connection: SQLiteConnection ->
    __insertAdapterOfSteamLicense.insert(_connection, licenses)
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM steam_license"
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
    /**
     * The converter is built in this class, so none is asked of the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
