package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/**
 * Browse the community library. Also refreshes the ownership flag and update badge of
 * installed community themes that appear in the returned page.
 */
internal suspend fun ThemeManager.communityList(
    query: String?,
    sort: CommunitySort,
    page: Int,
    mineOnly: Boolean,
): CommunityPage {
    // The network call runs before the mutex is taken, so other theme operations are not blocked
    // by it.
    val result = community.list(query.orEmpty(), page, sort, mineOnly)

    // Remember every theme seen.
    for (t in result.themes) communitySeen[t.id] = t

    // Sync installed community themes with the fresh data.
    mutex.withLock {
        // Tracks whether anything differs, so an unchanged page causes no save or relist.
        var anyChanged = false
        for (t in result.themes) {
            for (e in entries) {
                if (e.communityId == t.id) {
                    if (e.communityMine != t.mine) {
                        e.communityMine = t.mine
                        anyChanged = true
                    }
                    // Ownership syncs for any entry with this community id; the update badge only
                    // for installed ones.
                    if (e.communityInstalled) {
                        val update = communityUpdate(t.version, e.communityVersion)
                        if (update != e.updateAvailable) {
                            e.updateAvailable = update
                            anyChanged = true
                        }
                    }
                }
            }
        }
        if (anyChanged) {
            saveLocked()
            relistLocked()
        }
    }

    return result
}
