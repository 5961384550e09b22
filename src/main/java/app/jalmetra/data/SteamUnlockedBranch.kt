package app.jalmetra.data

/**
 * One branch of a Steam app, with the password stored for it.
 */
data class SteamUnlockedBranch(
    val appId: Int,
    val branchName: String,
    val password: String,
)
