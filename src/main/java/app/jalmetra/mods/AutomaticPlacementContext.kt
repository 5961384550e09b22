package app.jalmetra.mods

/**
 * By default the target is the GAME_DIR root itself, unproven, with no known existing directories.
 * [existingGameDirectories] names what is at the top of the game's folder, its files included.
 */
internal data class AutomaticPlacementContext(
    val defaultTargetRoot: String = "GAME_DIR",
    val defaultTargetRelativePath: String = "",
    val defaultTargetIsProven: Boolean = false,
    val existingGameDirectories: Set<String> = emptySet(),
)
