package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

/** Subset of GOG product images: the background. */
@Serializable
data class GogProductImages(
    val background: String? = null,
)
