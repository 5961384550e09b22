package app.jalmetra.service.ubisoft

/**
 * Per-file result of comparing local saves with the cloud: which files to
 * download, which to upload, which conflict, which deletions are kept, and
 * which are forced from the local side.
 */
internal data class UbisoftCloudPullPlan(
    val download: Set<Int>,
    val upload: Set<Int>,
    val conflicts: Set<Int>,
    val keptRemoved: Set<Int>,
    val forcedLocal: Set<Int>,
) {
    /**
     * Only conflicts count; pending downloads or uploads alone never make this true.
     */
    val conflict get() = conflicts.isNotEmpty()
}
