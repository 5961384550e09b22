package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/** A label override for one slot of a menu in a given set. */
@Serializable
data class MenuLabelOverride(
    val setId: String,
    val location: String,
    val slot: Int,
    val label: String,
)
