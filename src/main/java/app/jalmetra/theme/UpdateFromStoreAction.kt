package app.jalmetra.theme

import java.io.IOException

import kotlin.math.max

import kotlinx.coroutines.sync.withLock

/**
 * Pulls the latest version of a theme: community installs re-download the community theme, never
 * below the highest version seen; store installs re-install the store's current version under the
 * installed id.
 *
 * Store-backed ids are re-resolved under the mutex. Throws IllegalArgumentException when the theme
 * was not installed from the store and IOException when it is no longer in the store. Returns the
 * installed theme after the update.
 */
internal class UpdateFromStoreAction(private val id: String) {
    suspend fun invoke(): InstalledTheme {
        // Community installs that also carry a storeId take the store path, since communityUpdate
        // requires storeId == null.
        val community = communityUpdate()
        if (community != null) {
            ThemeManager.downloadCommunity(community, id)
        } else {
            // A missing entry also ends up here and throws IllegalArgumentException.
            val storeId = requireNotNull(
                ThemeManager.mutex.withLock {
                    ThemeManager.entries.find { it.id == id }?.storeId
                }
            ) { "Theme $id was not installed from the store" }
            val storeTheme = ThemeStoreClient.details(storeId)?.first
                ?: throw IOException("Theme $id is no longer in the store")
            ThemeManager.downloadAndInstall(storeTheme, false, id)
        }
        // Throws NoSuchElementException if the id is not among the themes after the install.
        return ThemeManager._themes.value
            .first { it.id == id }
    }

    /** The community theme to re-download, or null when the entry is not a community install. */
    private suspend fun communityUpdate(): CommunityTheme? = ThemeManager.mutex.withLock {
        val entry = ThemeManager.entries.find { it.id == id }
        val communityId = entry?.communityId
        if (entry != null && communityId != null && entry.communityInstalled && entry.storeId == null) {
            val seen = ThemeManager.communitySeen[communityId]
            CommunityTheme(
                id = communityId,
                name = ThemeManager.manifests[id]?.label ?: id,
                version = max(
                    entry.updateAvailable?.toIntOrNull() ?: entry.communityVersion ?: 1,
                    seen?.version ?: 0,
                ),
                mine = seen?.mine ?: entry.communityMine,
            )
        } else {
            null
        }
    }
}
