package app.jalmetra.theme

/** One `property: value [!important]` declaration. */
internal data class CssDecl(val property: String, val value: String, val important: Boolean)
