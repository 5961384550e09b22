package app.jalmetra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The cloud-save files last recorded for a Steam app. Column names are the field names.
 */
@Entity(tableName = "app_file_change_lists")
data class FileChangeLists(
    @PrimaryKey
    val appId: Int?,
    val userFileInfo: List<UserFileInfo>,
)
