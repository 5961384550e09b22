package app.jalmetra.theme

/**
 * A CSS-style background: gradient [layers] (the first listed paints on top) over an optional
 * flat ARGB [color]. Used for panels, bars, menus, buttons, toggles and focus fills.
 */
data class ThemeFill(
    val layers: List<ThemeGradient> = emptyList(),
    val color: Int? = null,
) {
    /** True when there is neither a layer nor a colour, so the fill paints nothing. */
    val isEmpty: Boolean get() = layers.isEmpty() && color == null

    fun isNotEmpty(): Boolean = !isEmpty
}
