package app.jalmetra.service.rockstar

// One remote cloud save's version ledger entry.
internal data class RockstarCloudFile(
    val id: String,
    val path: String,
    val version: Long,
    val nextVersion: Long,
    val size: Long,
    val serverLastModifiedUtc: String?,
    val lastHardwareId: String?,
    val md5: String?,
)
