package app.jalmetra.theme

/**
 * Optional text-role styling: [heading] and [subtitle] values plus the
 * [glowColor] / [glowDp] of a text glow. A null field is unset.
 */
data class ThemeTextRoles(
    val heading: Int? = null,
    val subtitle: Int? = null,
    val glowColor: Int? = null,
    val glowDp: Float? = null,
) {
    /**
     * True only when all four fields are null, since the default instance leaves every field
     * unset.
     */
    val isEmpty: Boolean get() = this == ThemeTextRoles()

    /** Values set in [top] win; its null fields fall back to this one's. */
    fun overlay(top: ThemeTextRoles): ThemeTextRoles =
        ThemeTextRoles(
            heading = top.heading ?: heading,
            subtitle = top.subtitle ?: subtitle,
            glowColor = top.glowColor ?: glowColor,
            glowDp = top.glowDp ?: glowDp,
        )
}
