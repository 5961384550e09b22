package app.jalmetra.theme

/** One `property: value [!important]` declaration. */
data class CssDecl(val property: String, val value: String, val important: Boolean)
