/*
 * Decodes one search result's id and name from JSON, defaulting to 0 and an empty string when
 * missing.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

@Serializable
data class SteamSearchItem(
    val id: Long = 0L,
    val name: String = "",
)
