package app.jalmetra.service.rockstar

// Metadata of a downloaded cloud save.
internal data class RockstarCloudDownload(
    val size: Long,
    val md5: String,
    val version: Long?,
    val lastModified: String?,
    val cloudMd5: String? = null,
)
