package app.jalmetra.db.dao

import androidx.room.RoomDatabase

import kotlin.reflect.KClass

/**
 * Implements CachedLicenseDao over the cached_license table.
 */
@Suppress("UNCHECKED_CAST")
public class CachedLicenseDao_Impl(
  __db: RoomDatabase,
) : CachedLicenseDao {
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
