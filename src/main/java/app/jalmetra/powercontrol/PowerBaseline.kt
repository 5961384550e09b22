/*
 * A serializable snapshot of path-value entries, with the capture time, the app's pid and an
 * optional fan restore command that defaults to null.
 */
package app.jalmetra.powercontrol

import kotlinx.serialization.Serializable

@Serializable
data class PowerBaseline(
    val capturedAtMillis: Long,
    val appPid: Int,
    val entries: List<PowerBaselineEntry>,
    val fanRestoreCommand: String? = null,
)
