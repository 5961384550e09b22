package app.jalmetra.theme

/**
 * Theme-supplied tile frame: a frame [image], an optional [mask], and the
 * inset of the hole inside the frame.
 */
data class ThemeTileFrame(
    val image: String,
    val mask: String?,
    val insetLeft: Float,
    val insetTop: Float,
    val insetWidth: Float,
    val insetHeight: Float,
)
