package app.jalmetra.data

/**
 * A game the Steam account owns, as Steam's owned-games list gives it: playtime in minutes, the
 * last play in epoch seconds (0 when never) and the icon's hash ("" when none).
 */
data class OwnedGame(
    val appId: Int,
    val name: String,
    val imgIconUrl: String,
    val playtimeForever: Int,
    val rtimeLastPlayed: Long,
    /** Minutes played in the last two weeks. */
    val playtimeTwoWeeks: Int = 0,
)
