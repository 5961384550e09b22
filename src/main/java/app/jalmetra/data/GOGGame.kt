package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import app.jalmetra.enums.AppType

/**
 * A game of the user's GOG library: store data, install state on this device, play time, and
 * the flags the library sync sets ([exclude] leaves it out of lists, [hidden] mirrors GOG's own
 * hidden flag). [installedDlcIds] are the GOG ids of the DLCs installed with it.
 */
@Entity(tableName = "gog_games")
data class GOGGame(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "title")
    val title: String = "",
    @ColumnInfo(name = "slug")
    val slug: String = "",
    @ColumnInfo(name = "download_size")
    val downloadSize: Long = 0,
    @ColumnInfo(name = "install_size")
    val installSize: Long = 0,
    @ColumnInfo(name = "is_installed")
    val isInstalled: Boolean = false,
    @ColumnInfo(name = "install_path")
    val installPath: String = "",
    @ColumnInfo(name = "image_url")
    val imageUrl: String = "",
    @ColumnInfo(name = "icon_url")
    val iconUrl: String = "",
    @ColumnInfo(name = "background_url", defaultValue = "")
    val backgroundUrl: String = "",
    @ColumnInfo(name = "vertical_cover_url", defaultValue = "")
    val verticalCoverUrl: String = "",
    @ColumnInfo(name = "description")
    val description: String = "",
    @ColumnInfo(name = "release_date")
    val releaseDate: String = "",
    @ColumnInfo(name = "developer")
    val developer: String = "",
    @ColumnInfo(name = "publisher")
    val publisher: String = "",
    @ColumnInfo(name = "genres")
    val genres: List<String> = emptyList(),
    @ColumnInfo(name = "languages")
    val languages: List<String> = emptyList(),
    @ColumnInfo(name = "last_played")
    val lastPlayed: Long = 0,
    @ColumnInfo(name = "play_time")
    val playTime: Long = 0,
    @ColumnInfo(name = "type")
    val type: AppType = AppType.GAME,
    @ColumnInfo(name = "exclude", defaultValue = "0")
    val exclude: Boolean = false,
    @ColumnInfo(name = "hidden", defaultValue = "0")
    val hidden: Boolean = false,
    @ColumnInfo(name = "installed_dlc_ids", defaultValue = "[]")
    val installedDlcIds: List<String> = emptyList(),
)
