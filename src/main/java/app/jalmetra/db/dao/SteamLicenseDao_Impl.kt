package app.jalmetra.db.dao

import androidx.room.RoomDatabase

import kotlin.reflect.KClass

/**
 * Implements SteamLicenseDao over the steam_license table.
 */
@Suppress("UNCHECKED_CAST")
public class SteamLicenseDao_Impl(
  __db: RoomDatabase,
) : SteamLicenseDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  public companion object {
    /**
     * No converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
