package app.jalmetra.data

import kotlinx.serialization.Serializable

/**
 * A game shown on the booting splash while another one starts: its art ([heroUrl]), its name
 * and description by language, and the call to action behind it.
 */
@Serializable
data class BootAdItem(
    val packageName: String,
    val heroUrl: String,
    val name: Map<String, String> = emptyMap(),
    val description: Map<String, String> = emptyMap(),
    val action: FeaturedAction? = null,
)
