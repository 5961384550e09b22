/*
 * Room entity for one game from a named source, with its catalog details, install state and
 * versions. The extension below reports an update only when the game is installed and both version
 * strings are non-empty and differ. For example, installed "1.2" with latest "1.3" gives true, but
 * an empty installed version gives false.
 */
package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per source and product id pair, so a second row with the
 * same pair violates it. Passing appId 0 lets Room generate the key on insert.
 */
@Entity(tableName = "store_games", indices = [Index(value = ["source", "product_id"], unique = true)])
data class StoreGame(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "app_id")
    val appId: Int = 0,
    @ColumnInfo(name = "source")
    val source: String,
    @ColumnInfo(name = "product_id")
    val productId: String,
    @ColumnInfo(name = "title")
    val title: String = "",
    @ColumnInfo(name = "icon_url")
    val iconUrl: String = "",
    @ColumnInfo(name = "cover_url")
    val coverUrl: String = "",
    @ColumnInfo(name = "hero_url")
    val heroUrl: String = "",
    @ColumnInfo(name = "developer")
    val developer: String = "",
    @ColumnInfo(name = "release_date")
    val releaseDate: String = "",
    @ColumnInfo(name = "download_size")
    val downloadSize: Long = 0,
    @ColumnInfo(name = "is_installed")
    val isInstalled: Boolean = false,
    @ColumnInfo(name = "install_path")
    val installPath: String = "",
    @ColumnInfo(name = "install_size")
    val installSize: Long = 0,
    @ColumnInfo(name = "installed_version")
    val installedVersion: String = "",
    @ColumnInfo(name = "latest_version")
    val latestVersion: String = "",
    @ColumnInfo(name = "unsupported_reason")
    val unsupportedReason: String = "",
    @ColumnInfo(name = "metadata")
    val metadata: String = "",
    @ColumnInfo(name = "last_played")
    val lastPlayed: Long = 0,
)

/** Whether the store has a version newer than the installed one. */
fun StoreGame.isUpdatePending(): Boolean =
    isInstalled && installedVersion.isNotEmpty() && latestVersion.isNotEmpty() && latestVersion != installedVersion
