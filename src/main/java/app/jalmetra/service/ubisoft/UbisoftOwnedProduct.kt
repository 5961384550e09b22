/*
 * Pairs a product's two numeric ids with an optional Steam app id.
 */
package app.jalmetra.service.ubisoft

data class UbisoftOwnedProduct(
    val productId: Long,
    val uplayId: Long,
    val steamAppId: Int?,
)
