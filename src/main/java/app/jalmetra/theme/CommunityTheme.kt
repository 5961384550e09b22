/*
 * Describes one community theme listing, with defaults for absent fields; sizeBytes and updatedAt
 * are private, so code outside the class cannot read them.
 */
package app.jalmetra.theme

data class CommunityTheme(
    val id: String,
    val name: String,
    val description: String? = null,
    val authorName: String? = null,
    val version: Int = 1,
    val downloads: Int = 0,
    private val sizeBytes: Long = 0,
    val preview: ThemeSpec? = null,
    val mine: Boolean = false,
    private val updatedAt: String? = null,
    val hidden: Boolean = false,
    val hiddenReason: String? = null,
)
