/*
 * Serializable action record; only type and url are required, others default to null or an empty
 * label map.
 */
package app.jalmetra.data

import kotlinx.serialization.Serializable

@Serializable
data class FeaturedAction(
    val type: String,
    val url: String,
    val appId: Int? = null,
    val store: String? = null,
    val style: String? = null,
    val label: Map<String, String> = emptyMap(),
)
