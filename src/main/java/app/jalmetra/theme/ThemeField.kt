package app.jalmetra.theme

/**
 * One field of [ThemeSpec] that a theme sets, by the name [ThemeSpec.setFields] gives it;
 * [T] is the type of the field's value.
 */
data class ThemeField<T>(val name: String)
