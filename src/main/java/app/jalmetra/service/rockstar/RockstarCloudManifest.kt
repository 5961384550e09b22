package app.jalmetra.service.rockstar

// Every remote save's version ledger entry plus the account identity recorded on it.
internal data class RockstarCloudManifest(
    val rockstarId: String?,
    val bytesUsed: Long?,
    val files: List<RockstarCloudFile>,
)
