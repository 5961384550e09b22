package app.jalmetra.utils

/**
 * Wine components resolved from a set of redist dependency tokens, plus the tokens that map to
 * no component.
 *
 * [components] is the union of the components the tokens resolve to; [unmapped] keeps every token
 * that contributed nothing.
 */
data class RedistMapping(
    val components: Set<String>,
    val unmapped: List<String>,
)
