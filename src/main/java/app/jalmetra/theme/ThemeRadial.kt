package app.jalmetra.theme

/** Radial-gradient geometry: the centre as fractions of the panel (0.5/0.5 is the middle) plus a dp offset,
 *  the [extent] keyword, a circle flag, and optional explicit radii. [EXTENTS] lists the extent keywords. */
data class ThemeRadial(
    val circle: Boolean = false,
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    val offsetXDp: Float = 0f,
    val offsetYDp: Float = 0f,
    val extent: String = "farthest-corner",
    val radiusXDp: Float? = null,
    val radiusYDp: Float? = null,
) {
    companion object {
        /**
         * Set membership is case-sensitive. The default extent "farthest-corner" is a member.
         */
        val EXTENTS = setOf("closest-side", "closest-corner", "farthest-side", "farthest-corner")
    }
}
