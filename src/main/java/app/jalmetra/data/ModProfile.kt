package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A named set of mod choices for one game; the [active] profile is the one deployed. Names are
 * unique per game.
 */
@Entity(
    tableName = "mod_profile",
    indices = [
        Index(value = ["app_id"]),
        Index(value = ["app_id", "name"], unique = true),
    ],
)
data class ModProfile(
    @PrimaryKey
    @ColumnInfo(name = "profile_id")
    val profileId: String,
    @ColumnInfo(name = "app_id")
    val appId: String,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "active")
    val active: Boolean = false,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = 0,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Long = 0,
)
