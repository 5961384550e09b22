package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One Steam licence kept as its JSON text, so the licence list is at hand before the client has
 * logged on.
 */
@Entity(tableName = "cached_license")
data class CachedLicense(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "license_json")
    val licenseJson: String,
)
