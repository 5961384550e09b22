package app.jalmetra.ui.component.dialog

/**
 * Wraps the list of ProfileConflict entries for a pending profile apply.
 */
data class PendingProfileApply(
    val conflicts: List<ProfileConflict>,
)
