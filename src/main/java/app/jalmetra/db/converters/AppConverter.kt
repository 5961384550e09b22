package app.jalmetra.db.converters

import androidx.room.TypeConverter

import app.jalmetra.enums.AppType

/**
 * Stores an [AppType] as its numeric code.
 */
class AppConverter {
    @TypeConverter
    fun fromAppType(type: AppType): Int = type.code

    @TypeConverter
    fun toAppType(code: Int): AppType = AppType.fromCode(code)
}
