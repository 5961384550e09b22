package app.jalmetra.db.converters

import androidx.room.TypeConverter

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores string lists (genres, languages, tags, DLC ids) as JSON array text, the same "[]" form
 * the schema uses as the default for installed_dlc_ids.
 */
class GOGConverter {
    @TypeConverter
    fun fromStringList(list: List<String>): String = Json.encodeToString(list)

    /** Blank text reads as an empty list. */
    @TypeConverter
    fun toStringList(value: String): List<String> =
        if (value.isBlank()) emptyList() else Json.decodeFromString<List<String>>(value)
}
