package app.jalmetra.theme

/** A style rule: comma-separated selector alternatives with its declarations. */
data class CssRule(val selectors: List<String>, val decls: List<CssDecl>)
