/*
 * Immutable store listing for one theme, with optional metadata, a download count and a list of
 * targets.
 */
package app.jalmetra.theme

data class StoreTheme(
    val id: String,
    val name: String,
    val author: String?,
    val version: String?,
    val description: String?,
    val target: String?,
    val downloads: Int,
    val previewImageUrl: String?,
    val downloadBlobId: String?,
    val targets: List<String>,
)
