/*
 * Decodes a screenshot's path_full JSON field into pathFull, defaulting to an empty string when
 * absent.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SteamScreenshot(
    @SerialName("path_full") val pathFull: String = "",
)
