package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

/** Top-level container holding the recommended products. */
@Serializable
data class GogRecResponse(
    val products: List<GogRecProduct> = emptyList(),
)
