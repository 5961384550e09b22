/*
 * Serializable video entry that maps the video_url JSON field, using an empty string when the
 * field is missing.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GogProductVideo(
    @SerialName("video_url")
    val videoUrl: String = "",
)
