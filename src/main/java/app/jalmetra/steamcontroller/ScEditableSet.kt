package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/** One editing set: a stable [id], a user-facing [name], and its [profile]. */
@Serializable
data class ScEditableSet(
    val id: String = "0",
    val name: String = "Set",
    val profile: ScEditableProfile = ScEditableProfile(),
    val isLayer: Boolean = false,
)
