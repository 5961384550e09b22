package app.jalmetra.theme

import java.io.File

/**
 * A theme folder together with its manifest and resolved values.
 */
data class ThemeUnit(
    val folder: File,
    val manifest: DeckyThemeManifest,
    val values: ThemeValues,
)
