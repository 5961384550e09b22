/*
 * Holds editable recipe fields, defaulting to empty paths, a GAME_DIR target root, SYMLINK mode,
 * no stripped prefix segments and the source directory excluded.
 */
package app.jalmetra.ui.component.dialog

data class RecipeDraft(
    val sourceSubpath: String = "",
    val targetRoot: String = "GAME_DIR",
    val targetRelativePath: String = "",
    val targetFileName: String = "",
    val mode: String = "SYMLINK",
    val stripPrefixSegments: Int = 0,
    val includeSourceDirectory: Boolean = false,
)
