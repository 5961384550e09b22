package app.jalmetra.theme

/**
 * Reflection settings for a tile's artwork.
 *
 * @property opacity baseline reflection opacity
 * @property focusedOpacity reflection opacity when focused; `null` = same
 * @property blurDp blur radius applied to the reflection
 * @property fadeStop extent of the fade
 * @property gapDp vertical gap between the tile and its reflection
 */
data class ThemeReflection(
    val opacity: Float,
    val focusedOpacity: Float? = null,
    val blurDp: Float = 0f,
    val fadeStop: Float = 1f,
    val gapDp: Float = 0f,
)
