package app.jalmetra.service.ubisoft

/**
 * A cloud save slot as the backend reports it.
 */
data class UbisoftCloudSlot(
    val id: Int,
    val filename: String,
    val hash: String,
    val size: Long,
    val lastModified: String?,
)
