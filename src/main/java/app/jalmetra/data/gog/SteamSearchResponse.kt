/*
 * Decodes a search response's items list of SteamSearchItem entries, giving an empty list when the
 * key is missing.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

@Serializable
data class SteamSearchResponse(
    val items: List<SteamSearchItem> = emptyList(),
)
