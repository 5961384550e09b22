package app.jalmetra.theme

/**
 * The theme's focus look: ring width and colour, a row fill with its content colour, an
 * underline gradient with its height, and whether the focus blinks. Every field is optional.
 */
data class ThemeFocus(
    val ringDp: Float? = null,
    val ringColor: Int? = null,
    val fill: ThemeFill? = null,
    val onFill: Int? = null,
    val underline: ThemeGradient? = null,
    val underlineDp: Float? = null,
    val blink: Boolean? = null,
) {
    /** True only when every field is null. */
    val isEmpty: Boolean get() = this == ThemeFocus()

    /** Non-null fields of [top] win; a null in [top] keeps this one's value. */
    fun overlay(top: ThemeFocus): ThemeFocus = ThemeFocus(
        ringDp = top.ringDp ?: ringDp,
        ringColor = top.ringColor ?: ringColor,
        fill = top.fill ?: fill,
        onFill = top.onFill ?: onFill,
        underline = top.underline ?: underline,
        underlineDp = top.underlineDp ?: underlineDp,
        blink = top.blink ?: blink,
    )
}
