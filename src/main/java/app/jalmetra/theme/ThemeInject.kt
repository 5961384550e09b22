package app.jalmetra.theme

/**
 * One entry of a theme's "inject": a stylesheet given as a file or as inline css,
 * limited to the listed tabs. It is relevant only if one of its tabs is relevant.
 */
data class ThemeInject(val file: String?, val css: String?, val tabs: List<String>) {
    /**
     * An entry with an empty tabs list is never relevant.
     */
    val relevant: Boolean get() = tabs.any { DeckyThemeManifest.isRelevantTab(it) }
}
