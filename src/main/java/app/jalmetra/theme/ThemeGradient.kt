package app.jalmetra.theme

/**
 * A theme's gradient: an angle in degrees, its colours, optional stops and an
 * optional radial shape.
 */
data class ThemeGradient(
    val angleDeg: Float,
    val colors: List<Int>,
    val stops: List<Float> = emptyList(),
    val radial: ThemeRadial? = null,
)
