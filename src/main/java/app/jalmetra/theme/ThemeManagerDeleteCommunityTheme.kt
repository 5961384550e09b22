package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/**
 * Remove a theme's community identity without deleting the installed theme.
 *
 * The theme is deleted from the community service and every local entry that
 * points at it loses its community fields. Local files are left untouched.
 */
internal suspend fun ThemeManager.deleteCommunityListing(communityId: String) {
    // The remote delete runs before the mutex is taken; if it throws, local entries stay
    // unchanged.
    community.delete(communityId)
    communitySeen.remove(communityId)
    mutex.withLock {
        var changed = false
        entries.forEach { entry ->
            if (entry.communityId == communityId) {
                entry.communityId = null
                entry.communityVersion = null
                entry.communityInstalled = false
                entry.communityMine = false
                // An update flag survives only on entries with a storeId; community-only entries
                // lose it.
                entry.updateAvailable = entry.updateAvailable.takeIf { entry.storeId != null }
                changed = true
            }
        }
        if (changed) {
            saveLocked()
            relistLocked()
        }
    }
}
