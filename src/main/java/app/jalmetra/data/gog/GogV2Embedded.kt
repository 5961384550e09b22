/*
 * Serializable developer and tag references, each list defaulting to empty.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

@Serializable
data class GogV2Embedded(
    val developers: List<GogNamedRef> = emptyList(),
    val tags: List<GogNamedRef> = emptyList(),
)
