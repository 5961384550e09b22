/*
 * Plain non-serializable record with one label string, url, type, a primary flag and a nullable
 * appId.
 */
package app.jalmetra.data

data class FeaturedCta(
    val label: String,
    val url: String,
    val primary: Boolean,
    val type: String,
    val appId: Int?,
)
