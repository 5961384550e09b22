package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One mod imported for a game ([appId] is the library app id): where it came from ([source], a
 * [ModInstallSource] name, with the Nexus ids for Nexus mods), its archive and extracted folder
 * in the app's mod cache, whether it is enabled, and its import or deployment [status]
 * ("IMPORTING", "APPLIED", "DISABLED", "ERROR" ...). [metadataJson] holds the import's own state.
 */
@Entity(
    tableName = "mod_install",
    indices = [
        Index(value = ["app_id"]),
        Index(value = ["app_id", "source", "archive_sha256"]),
        Index(value = ["app_id", "source", "nexus_game_domain", "nexus_mod_id", "nexus_file_id"], unique = true),
    ],
)
data class ModInstall(
    @PrimaryKey
    @ColumnInfo(name = "install_id")
    val installId: String,
    @ColumnInfo(name = "app_id")
    val appId: String,
    @ColumnInfo(name = "source")
    val source: String,
    @ColumnInfo(name = "nexus_game_domain")
    val nexusGameDomain: String? = null,
    @ColumnInfo(name = "nexus_mod_id")
    val nexusModId: Long? = null,
    @ColumnInfo(name = "nexus_file_id")
    val nexusFileId: Long? = null,
    @ColumnInfo(name = "mod_name")
    val modName: String = "",
    @ColumnInfo(name = "file_name")
    val fileName: String = "",
    @ColumnInfo(name = "version")
    val version: String = "",
    @ColumnInfo(name = "size_bytes")
    val sizeBytes: Long = 0,
    @ColumnInfo(name = "archive_path")
    val archivePath: String = "",
    @ColumnInfo(name = "extracted_path")
    val extractedPath: String = "",
    @ColumnInfo(name = "enabled")
    val enabled: Boolean = true,
    @ColumnInfo(name = "status")
    val status: String = "",
    @ColumnInfo(name = "created_at")
    val createdAt: Long = 0,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = 0,
    @ColumnInfo(name = "downloaded_at")
    val downloadedAt: Long = 0,
    @ColumnInfo(name = "metadata_json")
    val metadataJson: String = "",
    @ColumnInfo(name = "archive_sha256")
    val archiveSha256: String = "",
)
