package app.jalmetra.db.converters

import androidx.room.TypeConverter

import app.jalmetra.data.UserFileInfo

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Stores a cloud-save file list as JSON text. Null stays null both ways.
 */
class UserFileInfoListConverter {
    @TypeConverter
    fun fromUserFileInfoList(list: List<UserFileInfo>?): String? = list?.let { Json.encodeToString(it) }

    @TypeConverter
    fun toUserFileInfoList(value: String?): List<UserFileInfo>? =
        value?.let { Json.decodeFromString<List<UserFileInfo>>(it) }
}
