package app.jalmetra.utils

/**
 * What Optimize did for the game launched last: whether it was active, the profile (goal), the
 * step and template of the rung it applied, and how applying went. Set before a launch and
 * cleared when Optimize stays out of it, so the session's records can say which rung they ran
 * under.
 */
object OptimizeState {
    // Written by the launch on a worker thread and read after the game exits, so every field is
    // volatile.
    @Volatile
    var enabled: Boolean = false

    @Volatile
    var goal: String? = null

    @Volatile
    var step: String? = null

    @Volatile
    var profileId: String? = null

    @Volatile
    var templateId: String? = null

    @Volatile
    var applyResult: String? = null
}
