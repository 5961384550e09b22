package app.jalmetra.utils

import java.io.File

/**
 * The runtime redistributable requirements a store discloses for an installed game.
 *
 * [components] are Wine `wincomponents` names; [installers] are the installer files found in the
 * install; [unmapped] lists redist tokens that contributed no [components] entry. Any field may
 * be empty.
 */
data class RedistPlan(
    val components: Set<String>,
    val installers: List<File>,
    val unmapped: List<String> = emptyList(),
) {
    /** Distinct absolute installer paths, one per line. */
    fun installersExtra(): String =
        installers.map { it.absolutePath }.distinct().joinToString("\n")

    companion object {
        // Returned when no store metadata is readable; planFor may still substitute Unreal
        // installers.
        val EMPTY = RedistPlan(emptySet(), emptyList())
    }
}
