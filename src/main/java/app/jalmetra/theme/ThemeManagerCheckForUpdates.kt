package app.jalmetra.theme

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * For every installed theme that tracks a store or community listing, asks whether a newer
 * version is available. Each failure is isolated — one broken network call never stops the rest.
 *
 * The network call runs OUTSIDE the mutex; only the snapshot and the apply step hold it.
 */
internal suspend fun ThemeManager.checkEachForUpdates() {
    // 1. Snapshot (id, storeId, storeVersion) under the mutex, then release before network.
    val storeSnapshots = mutex.withLock {
        entries.mapNotNull { e ->
            val sid = e.storeId ?: return@mapNotNull null
            Triple(e.id, sid, e.storeVersion)
        }
    }
    val communitySnapshots = mutex.withLock {
        // Snapshot (id, communityId, label) for every community-installed entry.
        entries.filter { it.communityInstalled && it.communityId != null }
            .map { e -> Triple(e.id, e.communityId!!, manifests[e.id]?.label ?: e.id) }
    }
    // With nothing tracked, return before the apply step so neither the mutex nor relistLocked
    // runs.
    if (storeSnapshots.isEmpty() && communitySnapshots.isEmpty()) return

    // 2. Network calls — no mutex held.
    val storeUpdates = HashMap<String, String?>()
    for ((id, storeId, storeVersion) in storeSnapshots) {
        val remote = try {
            ThemeStoreClient.details(storeId)?.first?.version
        } catch (e: CancellationException) {
            // Rethrow cancellation so the generic catch below cannot swallow it and keep the loop
            // running.
            throw e
        } catch (e: Exception) {
            // One failing theme must not abort the others.
            Timber.w(e, "ThemeManager: update check for $id failed")
            // Skipping leaves no storeUpdates entry, so a failed check keeps the entry's current
            // badge rather than clearing it.
            continue
        }
        val newer = remote != null && StoreVersion.isNewer(remote, storeVersion)
        // Null is stored on purpose: it clears a stale badge when the remote is missing or not
        // newer.
        storeUpdates[id] = if (newer) remote else null
    }
    val communityUpdates = HashMap<String, Int>() // id → latest known community version
    for ((id, communityId, label) in communitySnapshots) {
        // Search by label to find the theme's current version.
        var found = try {
            val page = community.list(label, 1, CommunitySort.POPULAR, false)
            // Every theme on the page is cached, not only the match, so later checks can fall back
            // to it.
            for (t in page.themes) communitySeen[t.id] = t
            // Find a theme in the result whose id matches communityId.
            page.themes.firstOrNull { it.id == communityId }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: community update check for $id failed")
            null
        }
        // Not in the results — fall back to the last version seen for this theme.
        if (found == null) found = communitySeen[communityId]
        if (found != null) communityUpdates[id] = found.version
    }

    // 3. Apply snapshots under the mutex.
    mutex.withLock {
        for ((id, remote) in storeUpdates) {
            // Entries may have been removed while the mutex was released, so missing ids are
            // skipped.
            entries.firstOrNull { it.id == id }?.updateAvailable = remote
        }
        for ((id, latestVersion) in communityUpdates) {
            val entry = entries.firstOrNull { it.id == id } ?: continue
            entry.updateAvailable = communityUpdate(latestVersion, entry.communityVersion)
        }
        relistLocked()
    }
}
