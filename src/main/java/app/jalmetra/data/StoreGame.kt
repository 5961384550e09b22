package app.jalmetra.data

/**
 * Only source and productId are required; every other field defaults to zero, false or an empty
 * string.
 */
data class StoreGame(
    val appId: Int = 0,
    val source: String,
    val productId: String,
    val title: String = "",
    val iconUrl: String = "",
    val coverUrl: String = "",
    val heroUrl: String = "",
    val developer: String = "",
    val releaseDate: String = "",
    val downloadSize: Long = 0,
    val isInstalled: Boolean = false,
    val installPath: String = "",
    val installSize: Long = 0,
    val installedVersion: String = "",
    val latestVersion: String = "",
    val unsupportedReason: String = "",
    val metadata: String = "",
    val lastPlayed: Long = 0,
)
