package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A Steam licence (package) the account holds, as Steam's licence list reports it, with the apps
 * and depots the package grants. Times are epoch milliseconds; the enum-like fields keep Steam's
 * numeric values.
 */
@Entity(tableName = "steam_license")
data class SteamLicense(
    @PrimaryKey
    val packageId: Int,
    @ColumnInfo(name = "last_change_number")
    val lastChangeNumber: Int,
    @ColumnInfo(name = "time_created")
    val timeCreated: Long,
    @ColumnInfo(name = "time_next_process")
    val timeNextProcess: Long,
    @ColumnInfo(name = "minute_limit")
    val minuteLimit: Int,
    @ColumnInfo(name = "minutes_used")
    val minutesUsed: Int,
    @ColumnInfo(name = "payment_method")
    val paymentMethod: Int,
    @ColumnInfo(name = "license_flags")
    val licenseFlags: Int,
    @ColumnInfo(name = "purchase_code")
    val purchaseCode: String,
    @ColumnInfo(name = "license_type")
    val licenseType: Int,
    @ColumnInfo(name = "territory_code")
    val territoryCode: Int,
    @ColumnInfo(name = "access_token")
    val accessToken: Long,
    @ColumnInfo(name = "owner_account_id")
    val ownerAccountId: List<Int>,
    @ColumnInfo(name = "master_package_id")
    val masterPackageId: Int,
    @ColumnInfo(name = "app_ids")
    val appIds: List<Int>,
    @ColumnInfo(name = "depot_ids")
    val depotIds: List<Int>,
)
