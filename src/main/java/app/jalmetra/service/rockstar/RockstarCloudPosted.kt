package app.jalmetra.service.rockstar

// The version a POST result commits to.
internal data class RockstarCloudPosted(
    val version: Long?,
    val path: String?,
    val serverLastModifiedUtc: String?,
)
