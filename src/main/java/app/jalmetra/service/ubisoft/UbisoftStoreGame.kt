/*
 * Carries one store product's ids, title, artwork URLs, manifest and configuration strings; the
 * logo URL and app id default to empty.
 */
package app.jalmetra.service.ubisoft

data class UbisoftStoreGame(
    val productId: Long,
    val uplayId: Long,
    val title: String,
    val coverUrl: String,
    val iconUrl: String,
    val heroUrl: String,
    val latestManifest: String,
    val configuration: String,
    val logoUrl: String = "",
    val appId: String = "",
)
