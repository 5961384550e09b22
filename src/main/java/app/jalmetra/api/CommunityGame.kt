package app.jalmetra.api

/**
 * A game as the community configs know it, and the community's entries for this device
 * ([devices], empty when nobody shared configs from one like it).
 */
data class CommunityGame(
    val id: Long,
    val name: String,
    val devices: List<CommunityConfigDevice>,
)
