package app.jalmetra.db.converters

import androidx.room.TypeConverter

import app.jalmetra.data.BranchInfo
import app.jalmetra.data.DepotInfo
import app.jalmetra.enums.AppType

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores an [AppType] as its numeric code, and a Steam app's branches and depots as JSON object
 * text keyed by branch name and depot id.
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

    @TypeConverter
    fun fromBranches(branches: Map<String, BranchInfo>): String = BRANCHES_JSON.encodeToString(branches)

    /** Blank text reads as no depots. */
    @TypeConverter
    fun toDepots(value: String): Map<Int, DepotInfo> =
        if (value.isBlank()) emptyMap() else BRANCHES_JSON.decodeFromString<Map<Int, DepotInfo>>(value)

    @TypeConverter
    fun fromDepots(depots: Map<Int, DepotInfo>): String = BRANCHES_JSON.encodeToString(depots)

    private companion object {
        val BRANCHES_JSON = Json { ignoreUnknownKeys = true }
    }
}
