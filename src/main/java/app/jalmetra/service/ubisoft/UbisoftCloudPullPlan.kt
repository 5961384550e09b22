package app.jalmetra.service.ubisoft

/**
 * Per-file result of comparing local saves with the cloud: which files to
 * download, which to upload, which conflict, which deletions are kept, and
 * which are forced from the local side.
 */
internal data class UbisoftCloudPullPlan(
    val download: Set<String>,
    val upload: Set<String>,
    val conflicts: Set<String>,
    val keptRemoved: Set<String>,
    val forcedLocal: Set<String>,
) {
    /**
     * Only conflicts count; pending downloads or uploads alone never make this true.
     */
    val conflict get() = conflicts.isNotEmpty()
}
