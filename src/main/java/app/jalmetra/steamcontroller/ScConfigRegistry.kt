/*
 * Keeps the config entries together with the id of the active one.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

@Serializable
data class ScConfigRegistry(
    val activeId: String = "",
    val configs: List<ScConfigEntry> = emptyList(),
) {
    /**
     * An unmatched or empty activeId falls back to the first entry, so null only when configs is
     * empty.
     */
    fun active(): ScConfigEntry? = configs.firstOrNull { it.id == activeId } ?: configs.firstOrNull()

    /** Smallest free "cN" id, starting at c1. */
    fun nextId(): String = generateSequence(1) { it + 1 }.first { n -> configs.none { it.id == "c$n" } }.let { "c$it" }
}
