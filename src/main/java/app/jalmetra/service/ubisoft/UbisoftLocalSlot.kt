package app.jalmetra.service.ubisoft

/** One manifest slice's state on disk. */
internal data class UbisoftLocalSlot(
    val contentKey: String,
    val size: Long,
    val stampedHash: String?,
    val uploadHash: String,
    val wantsUpload: Boolean,
)
