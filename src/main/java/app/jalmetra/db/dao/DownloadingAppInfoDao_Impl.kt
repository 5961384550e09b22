package app.jalmetra.db.dao

import androidx.room.RoomDatabase

import kotlin.reflect.KClass

/**
 * Implements DownloadingAppInfoDao over the downloading_app_info table.
 */
@Suppress("UNCHECKED_CAST")
public class DownloadingAppInfoDao_Impl(
  __db: RoomDatabase,
) : DownloadingAppInfoDao {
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
