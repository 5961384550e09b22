package app.jalmetra.theme

/**
 * A reasoned layout classification.
 */
data class LayoutMatch(
    val role: LayoutRole,
    /** Higher is surer. */
    val priority: Int,
    val readable: String,
)
