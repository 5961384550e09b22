package app.jalmetra.theme

/**
 * Per-theme hero tuning: opacity, blurDp, saturation, overlay and fadeBottom.
 * null = not set by this theme.
 */
data class ThemeHero(
    val opacity: Float? = null,
    val blurDp: Float? = null,
    val saturation: Float? = null,
    val overlay: Float? = null,
    val fadeBottom: Float? = null,
) {
    /**
     * True only when no field is set, since the comparison is against the all-null default.
     */
    val isEmpty: Boolean get() = this == ThemeHero()

    /**
     * Field-wise override: every field that [top] sets wins; everything else is
     * taken from this one.
     */
    fun overlay(top: ThemeHero): ThemeHero = ThemeHero(
        opacity = top.opacity ?: opacity,
        blurDp = top.blurDp ?: blurDp,
        saturation = top.saturation ?: saturation,
        overlay = top.overlay ?: overlay,
        fadeBottom = top.fadeBottom ?: fadeBottom,
    )

    companion object
}
