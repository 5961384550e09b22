package app.jalmetra.service.rockstar

/** The synced state of one save. */
data class RockstarSyncedState(
    val version: Long,
    val md5: String,
    val size: Long,
    val serverModified: String?,
    val cloudMd5: String?,
)
