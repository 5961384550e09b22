package app.jalmetra.service.ea

/** One uploaded file's metadata. */
data class EaCloudUpload(
    val resource: String,
    val md5: String?,
    val contentType: String?,
)
