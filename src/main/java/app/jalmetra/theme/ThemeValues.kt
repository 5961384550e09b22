package app.jalmetra.theme

/**
 * Theme values grouped into choices, colors, images and fonts.
 */
data class ThemeValues(
    val choices: Map<String, Any?> = emptyMap(),
    val colors: Map<String, Any?> = emptyMap(),
    val images: Map<String, Any?> = emptyMap(),
    val fonts: Map<String, Any?> = emptyMap(),
)
