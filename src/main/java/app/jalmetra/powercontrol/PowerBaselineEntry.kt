/*
 * A serializable pair of a path and the string value recorded for it.
 */
package app.jalmetra.powercontrol

import kotlinx.serialization.Serializable

@Serializable
data class PowerBaselineEntry(
    val path: String,
    val value: String,
)
