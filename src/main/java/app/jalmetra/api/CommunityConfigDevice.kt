package app.jalmetra.api

/** Device details attached to a community config run. */
data class CommunityConfigDevice(
    val id: Int,
    val model: String,
    val gpu: String,
    val androidVersion: String,
    val soc: String,
)
