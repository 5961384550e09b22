package app.jalmetra.service.ubisoft

/**
 * One reported slot that names a synced-file bundle: its [contentKey], the [remoteHash] the service reported for it
 * and its [size].
 */
data class UbisoftSyncedSlot(val contentKey: String, val remoteHash: String, val size: Long)
