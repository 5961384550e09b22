/*
 * A serializable entry that pairs a config id and name with its kind.
 */
package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

@Serializable
data class ScConfigEntry(
    val id: String,
    val name: String,
    val kind: ScConfigKind,
)
