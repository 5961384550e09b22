package app.jalmetra.db.converters

import androidx.room.TypeConverter

import app.jalmetra.data.BranchInfo
import app.jalmetra.enums.AppType

import kotlinx.serialization.json.Json

/**
 * Stores an [AppType] as its numeric code, and reads a Steam app's branches from their JSON
 * object text keyed by branch name.
 */
class AppConverter {
    @TypeConverter
    fun fromAppType(type: AppType): Int = type.code

    @TypeConverter
    fun toAppType(code: Int): AppType = AppType.fromCode(code)

    /** Blank text reads as no branches; fields a branch has beyond [BranchInfo]'s are skipped. */
    @TypeConverter
    fun toBranches(value: String): Map<String, BranchInfo> =
        if (value.isBlank()) emptyMap() else BRANCHES_JSON.decodeFromString<Map<String, BranchInfo>>(value)

    private companion object {
        val BRANCHES_JSON = Json { ignoreUnknownKeys = true }
    }
}
