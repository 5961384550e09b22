package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A game file that a mod overwrote: the target, where the original was backed up ("" when there
 * was none to keep), and the hash, size and time of the original and of the file the mod put
 * there. A [manifestId] of 0 takes the next free id on insert.
 */
@Entity(
    tableName = "mod_overwrite_manifest",
    foreignKeys = [
        ForeignKey(
            entity = ModInstall::class,
            parentColumns = ["install_id"],
            childColumns = ["install_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["install_id"]), Index(value = ["target_path"])],
)
data class ModOverwriteManifest(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "manifest_id")
    val manifestId: Long = 0,
    @ColumnInfo(name = "install_id")
    val installId: String,
    @ColumnInfo(name = "target_path")
    val targetPath: String,
    @ColumnInfo(name = "backup_path")
    val backupPath: String = "",
    @ColumnInfo(name = "original_hash")
    val originalHash: String = "",
    @ColumnInfo(name = "original_size")
    val originalSize: Long = 0,
    @ColumnInfo(name = "original_mtime")
    val originalMtime: Long = 0,
    @ColumnInfo(name = "installed_hash")
    val installedHash: String = "",
    @ColumnInfo(name = "installed_size")
    val installedSize: Long = 0,
    @ColumnInfo(name = "installed_mtime")
    val installedMtime: Long = 0,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long = 0,
)
