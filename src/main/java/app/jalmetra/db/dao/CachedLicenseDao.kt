package app.jalmetra.db.dao

import androidx.room.Dao

/**
 * Steam licences kept as JSON text (`cached_license`).
 */
@Dao
interface CachedLicenseDao
