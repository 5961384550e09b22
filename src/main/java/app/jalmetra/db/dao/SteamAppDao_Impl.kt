package app.jalmetra.db.dao

import androidx.room.RoomDatabase

import kotlin.reflect.KClass

/**
 * Implements SteamAppDao over the steam_app table.
 */
@Suppress("UNCHECKED_CAST")
public class SteamAppDao_Impl(
  __db: RoomDatabase,
) : SteamAppDao {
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
