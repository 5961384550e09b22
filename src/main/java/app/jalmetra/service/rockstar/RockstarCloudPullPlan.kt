/*
 * Groups names to download, upload or force local, plus conflicting names, whose presence sets
 * conflict.
 */
package app.jalmetra.service.rockstar

internal data class RockstarCloudPullPlan(
    val download: Set<String>,
    val upload: Set<String>,
    val conflicts: Set<String>,
    val forcedLocal: Set<String>,
) {
    val conflict: Boolean get() = conflicts.isNotEmpty()
}
