package app.jalmetra.service.ubisoft

/** One owned Ubisoft game entitlement. */
data class UbisoftOwnedGame(
    val productId: Long,
    val uplayId: Long,
    val owned: Boolean,
    val productType: Int,
    val state: Int,
    val configuration: String,
    val latestManifest: String,
    private val associations: List<String>,
    val suspended: Boolean,
    private val spaceId: String,
    val appId: String,
)
