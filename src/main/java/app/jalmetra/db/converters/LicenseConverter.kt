package app.jalmetra.db.converters

import androidx.room.TypeConverter

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores lists of Steam ids (depots, apps, packages) as JSON array text, e.g. [1,2,3].
 */
class LicenseConverter {
    @TypeConverter
    fun fromIntList(list: List<Int>): String = Json.encodeToString(list)

    /** Blank text reads as an empty list, so rows written before a column was filled still load. */
    @TypeConverter
    fun toIntList(value: String): List<Int> =
        if (value.isBlank()) emptyList() else Json.decodeFromString<List<Int>>(value)
}
