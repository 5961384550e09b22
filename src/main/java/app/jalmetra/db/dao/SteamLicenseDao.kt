package app.jalmetra.db.dao

import androidx.room.Dao

/**
 * Steam licences (packages) the account holds, one row per package (`steam_license`).
 */
@Dao
interface SteamLicenseDao
