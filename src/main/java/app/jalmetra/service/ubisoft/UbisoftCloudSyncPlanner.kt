package app.jalmetra.service.ubisoft

/**
 * Decides which side of a slot changed since it was last saved in sync. Pure: it only returns
 * decisions, the caller applies them.
 */
internal object UbisoftCloudSyncPlanner {
    /**
     * Decides one slot from its local snapshot, its remote state, and the last synced record.
     *
     * When [trustSynced] is false, a slot missing from the cloud is uploaded whatever its synced
     * record says.
     */
    fun decide(
        local: UbisoftLocalSlot?,
        remote: UbisoftRemoteSlot?,
        synced: UbisoftSyncedSlot?,
        wasDeleted: Boolean = false,
        trustSynced: Boolean = true,
    ): UbisoftCloudAction = when {
        // Nothing anywhere: nothing to store and nothing to forget.
        local == null && remote == null -> UbisoftCloudAction.NONE
        // Nothing on disk but the cloud has a backup: restore it — unless this slot was deleted
        // locally, in which case "download" would be the cloud undoing the delete.
        local == null -> {
            // A local delete is only honoured while the slot is still missing on disk. Once local
            // content exists again, wasDeleted plays no part in the decision.
            if (wasDeleted) UbisoftCloudAction.NONE else UbisoftCloudAction.DOWNLOAD
        }
        // Something on disk, nothing in the cloud.
        remote == null -> {
            // With trustSynced false, the synced record is ignored here. A slot that is local-only
            // is then always pushed, even one whose content matches an earlier sync.
            if (synced != null && trustSynced) {
                // The slot was synced before and is gone from the cloud: unchanged local content
                // is left alone, changed local content conflicts with the removal.
                if (synced.contentKey == local.contentKey) UbisoftCloudAction.NONE else UbisoftCloudAction.CONFLICT
            } else {
                // No trusted record of a sync: push the slot.
                UbisoftCloudAction.UPLOAD
            }
        }
        // Both sides report the same hash and we saved it in sync earlier: leave it alone.
        synced != null && synced.remoteHash.equals(remote.hash, true) && synced.contentKey == local.contentKey ->
            UbisoftCloudAction.NONE
        // No synced record, but the files on disk carry the hash of the cloud backup they came
        // from: in sync, unless the local backup has content the cloud does not hold yet.
        synced == null && local.stampedHash != null &&
            local.stampedHash.equals(remote.hash, true) ->
            if (local.wantsUpload) UbisoftCloudAction.UPLOAD else UbisoftCloudAction.NONE
        // The cloud's hash matches the local upload hash: push.
        local.uploadHash.equals(remote.hash, true) -> UbisoftCloudAction.UPLOAD
        // No record of a sync and the cloud holds something else: both sides are unknown.
        synced == null -> UbisoftCloudAction.CONFLICT
        else -> {
            // Content keys are compared exactly. Cloud hashes are compared ignoring case, like
            // every hash comparison in decide.
            val localChanged = synced.contentKey != local.contentKey
            val remoteChanged = !synced.remoteHash.equals(remote.hash, true)
            when {
                // Both sides changed since the last sync (multi-device divergence). The caller
                // resolves this with the user's preference.
                localChanged && remoteChanged -> UbisoftCloudAction.CONFLICT
                // Only the cloud changed: pull, overwriting the local files.
                remoteChanged -> UbisoftCloudAction.DOWNLOAD
                // Only the local folder changed: push.
                localChanged -> UbisoftCloudAction.UPLOAD
                else -> UbisoftCloudAction.NONE
            }
        }
    }

    /**
     * Plans a whole pull-sync pass over the union of local and remote slots, sorted for a stable
     * order. Slots in [deleted] are not restored from the cloud.
     */
    fun planPull(
        local: Map<Int, UbisoftLocalSlot>,
        remote: Map<Int, UbisoftRemoteSlot>,
        synced: Map<Int, UbisoftSyncedSlot>,
        preference: UbisoftCloudPreference,
        deleted: Set<Int>,
        trustSynced: Boolean,
    ): UbisoftCloudPullPlan {
        val downloads = mutableSetOf<Int>()
        val uploads = mutableSetOf<Int>()
        val unresolved = mutableSetOf<Int>()
        val remoteOnly = mutableSetOf<Int>()
        val localWins = mutableSetOf<Int>()

        // Walks the union of the two key sets, so each slot is decided once, in ascending id
        // order. Synced-only slots are never visited.
        for (slotId in (local.keys + remote.keys).sorted()) {
            val action = decide(
                local = local[slotId],
                remote = remote[slotId],
                synced = synced[slotId],
                wasDeleted = slotId in deleted,
                trustSynced = trustSynced,
            )
            when (action) {
                UbisoftCloudAction.NONE -> Unit
                UbisoftCloudAction.DOWNLOAD -> downloads += slotId
                UbisoftCloudAction.UPLOAD -> uploads += slotId
                // Each slot lands in at most one of downloads, uploads, unresolved or remoteOnly.
                // With LOCAL it is also recorded in localWins.
                UbisoftCloudAction.CONFLICT -> when (preference) {
                    UbisoftCloudPreference.NONE -> unresolved += slotId
                    UbisoftCloudPreference.REMOTE -> {
                        // REMOTE can only download a slot the cloud actually has. A conflict from
                        // a missing cloud slot ends up in remoteOnly, and nothing is transferred
                        // for it.
                        if (slotId in remote) {
                            downloads += slotId
                        } else {
                            // Conflict with a missing cloud slot: "remote" means don't-restore.
                            remoteOnly += slotId
                        }
                    }
                    // localWins is always a subset of uploads. It marks which uploads override a
                    // conflict rather than push plain local changes.
                    UbisoftCloudPreference.LOCAL -> {
                        uploads += slotId
                        localWins += slotId
                    }
                }
            }
        }
        // mutableSetOf keeps insertion order, so every set in the plan lists slots in ascending id
        // order.
        return UbisoftCloudPullPlan(downloads, uploads, unresolved, remoteOnly, localWins)
    }

    /**
     * Plans a whole upload pass: the local slots, sorted, whose content changed since their last
     * sync or that were never synced.
     */
    fun planPush(
        local: Map<Int, UbisoftLocalSlot>,
        synced: Map<Int, UbisoftSyncedSlot>,
    ): Set<Int> = local.keys.sorted().filter { slotId ->
        synced[slotId]?.contentKey != local.getValue(slotId).contentKey
    }.toSet()
}
