package app.jalmetra.theme

/** Menu styling: corner radius, fill, opacity, blur, border, glow and focus colors. Every field is optional so
 *  a menu can be layered over another with [overlay]. */
data class ThemeMenu(
    val cornerRadiusDp: Float? = null,
    val fill: ThemeFill? = null,
    val opacity: Float? = null,
    val blurDp: Float? = null,
    val borderColor: Int? = null,
    val borderDp: Float? = null,
    val glowDp: Float? = null,
    val focusFill: Int? = null,
    val onFocus: Int? = null,
) {
    /**
     * True only when all nine fields are null, because data-class equality compares every field
     * with the all-null default. Overlaying such a menu returns an equal copy.
     */
    fun isEmpty(): Boolean = this == ThemeMenu()

    /** Field-wise: each non-null field of [top] overrides the matching field here, else inherits. */
    fun overlay(top: ThemeMenu): ThemeMenu =
        copy(
            cornerRadiusDp = top.cornerRadiusDp ?: cornerRadiusDp,
            fill = top.fill ?: fill,
            opacity = top.opacity ?: opacity,
            blurDp = top.blurDp ?: blurDp,
            borderColor = top.borderColor ?: borderColor,
            borderDp = top.borderDp ?: borderDp,
            glowDp = top.glowDp ?: glowDp,
            focusFill = top.focusFill ?: focusFill,
            onFocus = top.onFocus ?: onFocus,
        )
}
