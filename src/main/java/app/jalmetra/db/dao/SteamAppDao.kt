package app.jalmetra.db.dao

import androidx.room.Dao

/**
 * Product info of Steam apps, one row per app (`steam_app`).
 */
@Dao
interface SteamAppDao
