package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single recommended product. */
@Serializable
data class GogRecProduct(
    @SerialName("product_id") val productId: Long = 0L,
    val rating: Double = 0.0,
    val details: GogRecDetails? = null,
    val pricing: GogRecPricing? = null,
)
