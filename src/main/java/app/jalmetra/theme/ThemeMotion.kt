package app.jalmetra.theme

/** Theme motion: the slide durations, in seconds, of the focus fill, panel and underline. */
data class ThemeMotion(
    val fillSlideSec: Float? = null,
    val panelSlideSec: Float? = null,
    val underlineSlideSec: Float? = null,
) {
    /**
     * True only when all three durations are null, because data-class equality compares every
     * field with the all-null default.
     */
    fun isEmpty(): Boolean = this == ThemeMotion()

    /** Field-wise: each non-null field of [top] overrides this one, else inherits (same shape as
     *  [ThemeMenu.overlay]). */
    fun overlay(top: ThemeMotion): ThemeMotion = ThemeMotion(
        fillSlideSec = top.fillSlideSec ?: fillSlideSec,
        panelSlideSec = top.panelSlideSec ?: panelSlideSec,
        underlineSlideSec = top.underlineSlideSec ?: underlineSlideSec,
    )

    companion object
}
