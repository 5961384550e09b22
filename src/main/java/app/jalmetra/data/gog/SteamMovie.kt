/*
 * Decodes a movie's hls_h264 JSON field into hls, defaulting to an empty string when the key is
 * absent.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SteamMovie(
    @SerialName("hls_h264") val hls: String = "",
)
