package app.jalmetra.theme

/**
 * A classification result: the role, how sure we are, and a plain-English line.
 */
data class RoleMatch(
    val role: SteamRole,
    val priority: Int,
    val readable: String,
)
