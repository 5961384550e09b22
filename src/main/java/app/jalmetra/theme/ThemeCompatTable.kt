package app.jalmetra.theme

/**
 * Compatibility tier for every catalog theme.
 *
 * Themes listed explicitly use their listed tier. Otherwise a theme is INCOMPATIBLE only when it
 * declares targets and all of them are incompatible; everything else is UNVERIFIED.
 */
class ThemeCompatTable(
    private val themes: Map<String, ThemeCompatStatus> = emptyMap(),
    private val incompatibleTargets: Set<String> = emptySet(),
) {
    /**
     * The isNotEmpty check matters because all() is true on an empty list. Without it, a theme
     * with no non-blank targets would be INCOMPATIBLE.
     */
    fun statusOf(theme: StoreTheme): ThemeCompatStatus =
        themes[theme.id]
            ?: when {
                (listOfNotNull(theme.target) + theme.targets)
                    .map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() }
                    .let { targets -> targets.isNotEmpty() && targets.all { it in incompatibleTargets } } ->
                    ThemeCompatStatus.INCOMPATIBLE
                else -> ThemeCompatStatus.UNVERIFIED
            }
}
