package app.jalmetra.theme

/**
 * The styling of a bar. Every field is independently nullable so [overlay] can layer one bar's
 * set properties over another's, one property at a time.
 */
data class ThemeBar(
    val color: Int? = null,
    val fill: ThemeFill? = null,
    val borderColor: Int? = null,
    val borderDp: Float? = null,
    val glowColor: Int? = null,
    val glowDp: Float? = null,
    val blurDp: Float? = null,
    val textColor: Int? = null,
    val heightScale: Float? = null,
) {
    /**
     * True only when every field is null.
     */
    val isEmpty get() = this == ThemeBar()

    /**
     * Non-null fields of top win; a null in top keeps this bar's value, so an overlay never clears
     * a field.
     */
    fun overlay(top: ThemeBar) = ThemeBar(
        color = top.color ?: color,
        fill = top.fill ?: fill,
        borderColor = top.borderColor ?: borderColor,
        borderDp = top.borderDp ?: borderDp,
        glowColor = top.glowColor ?: glowColor,
        glowDp = top.glowDp ?: glowDp,
        blurDp = top.blurDp ?: blurDp,
        textColor = top.textColor ?: textColor,
        heightScale = top.heightScale ?: heightScale,
    )
}
