package app.jalmetra.theme

/** A `@keyframes name { ...body... }` block. */
data class CssKeyframes(val name: String, val body: String)
