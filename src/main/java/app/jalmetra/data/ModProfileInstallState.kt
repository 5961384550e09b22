package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Whether a mod is enabled in a profile, and its [priority] there (a higher priority is deployed
 * later and wins a shared file). Goes with its profile or its install.
 */
@Entity(
    tableName = "mod_profile_install_state",
    primaryKeys = ["profile_id", "install_id"],
    foreignKeys = [
        ForeignKey(
            entity = ModProfile::class,
            parentColumns = ["profile_id"],
            childColumns = ["profile_id"],
            onDelete = ForeignKey.CASCADE,
        ),
        ForeignKey(
            entity = ModInstall::class,
            parentColumns = ["install_id"],
            childColumns = ["install_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["app_id"]),
        Index(value = ["install_id"]),
        Index(value = ["app_id", "profile_id", "priority"]),
    ],
)
data class ModProfileInstallState(
    @ColumnInfo(name = "profile_id")
    val profileId: String,
    @ColumnInfo(name = "install_id")
    val installId: String,
    @ColumnInfo(name = "app_id")
    val appId: String,
    @ColumnInfo(name = "enabled")
    val enabled: Boolean = true,
    @ColumnInfo(name = "priority")
    val priority: Int = 0,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = 0,
)
