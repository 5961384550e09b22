package app.jalmetra.theme

/** A parsed stylesheet: style rules, raw @keyframes bodies, @font-face
 * declarations, @import targets and the count of nested rules. */
data class CssSheet(
    val rules: List<CssRule>,
    val keyframes: List<CssKeyframes>,
    val fontFaces: List<List<CssDecl>>,
    val imports: List<String>,
    /** Number of nested rules met while parsing. */
    private val nestedRules: Int,
)
