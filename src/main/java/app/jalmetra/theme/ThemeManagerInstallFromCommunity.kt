package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/** Downloads a community theme. Reimporting over an existing import reuses that
 *  import's id. */
internal suspend fun themeManagerInstallFromCommunity(theme: CommunityTheme): InstalledTheme {
    // Only the lookup holds the lock; the download below runs without it.
    val existingId = ThemeManager.mutex.withLock {
        ThemeManager.entries.find { it.communityInstalled && it.communityId == theme.id }?.id
    }
    val e = ThemeManager.downloadCommunity(theme, existingId)
    // Prefer the entry from the current theme list, falling back to the downloaded one.
    return ThemeManager._themes.value.find { it.id == e.id } ?: e
}
