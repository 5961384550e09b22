package app.jalmetra.data

import androidx.room.Entity

/**
 * A file's SHA hash remembered with the size and modification time it had when hashed, so an
 * unchanged file need not be read again. Column names are the field names.
 */
@Entity(tableName = "steam_file_hash_cache", primaryKeys = ["appId", "absPath"])
data class SteamFileHashCache(
    val appId: Int,
    val absPath: String,
    val sizeBytes: Long,
    val mtimeMillis: Long,
    val sha: ByteArray,
)
