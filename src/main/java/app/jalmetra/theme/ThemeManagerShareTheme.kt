/*
 * Publishes a local theme to the community service. It reads the entry's share data, version and
 * linked record under the mutex, writes a zip package to the cache directory, and uploads it
 * without holding the lock. It then caches the returned record and, under the lock again, stores
 * the community id and version on the entry. Failures surface as CommunityException; the package
 * file is deleted in every case.
 */
package app.jalmetra.theme

import java.io.File
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

internal suspend fun ThemeManager.shareTheme(
    name: String,
    authorName: String,
    description: String,
    id: String,
    termsVersion: String,
): CommunityTheme {
    val trimmedName = name.trim()
    if (trimmedName.isEmpty()) throw CommunityException("invalid_theme", "The theme needs a name")
    // Gather the share data under the lock; the upload runs outside it.
    val candidate = mutex.withLock {
        val entry = entries.firstOrNull { it.id == id } ?: throw CommunityException("not_found", "No theme $id")
        // The link is kept only for a record owned by this user, judged by the cached record and
        // falling back to the entry's own flag when the record is not cached.
        val linkedId = entry.communityId?.takeIf { communitySeen[it]?.mine ?: entry.communityMine }
        val info = shareInfo[id] ?: throw CommunityException("invalid_theme")
        // A theme without a manifest is shared as "v1.0".
        val version = manifests[id]?.version ?: "v1.0"
        Triple(info, version, linkedId)
    }
    val (info, version, linkedId) = candidate
    // Size and emptiness are checked on the gathered share data before any package is built.
    when (info.blocker) {
        ShareBlocker.EMPTY -> throw CommunityException("invalid_theme")
        ShareBlocker.TOO_LARGE -> throw CommunityException("too_large")
        null -> Unit
    }
    val spec = info.shared
    // nanoTime keeps concurrent shares from writing to the same cache file.
    val packageFile = File(appContext.cacheDir, "theme-share-${System.nanoTime()}.zip")
    val theme = try {
        CommunityThemePackage.write(spec, trimmedName, authorName.trim(), version, description.trim(), packageFile)
        // The packaged zip must not exceed 5 MiB (5 × 1024 × 1024 bytes).
        if (packageFile.length() > 5242880L) {
            throw CommunityException("too_large")
        }
        val bytes = packageFile.readBytes()
        val result = try {
            try {
                community.upload(shareMeta(trimmedName, description, authorName, spec, termsVersion, linkedId), bytes)
            } catch (e: CommunityException) {
                // The linked record is gone: publish the theme as a new one.
                if (linkedId == null || e.code != "not_found") throw e
                // Reuses the same bytes, only dropping the replacement link.
                community.upload(shareMeta(trimmedName, description, authorName, spec, termsVersion, null), bytes)
            }
        } catch (e: CommunityException) {
            // Terms errors clear the cached terms, so the next request fetches them again.
            if (e.code == "terms_outdated" || e.code == "terms_required") {
                communityTermsCache = null
            }
            throw e
        }
        CommunityTheme(
            id = result.id,
            name = trimmedName,
            description = description.trim().ifEmpty { null },
            authorName = authorName.trim().ifEmpty { null },
            version = result.version,
            downloads = communitySeen[result.id]?.downloads ?: 0,
            sizeBytes = bytes.size.toLong(),
            // Card preview: the shared spec without its image fields.
            preview = spec.copy(backgroundImage = null).takeIf { !it.isEmpty },
            mine = true,
        )
    } finally {
        packageFile.delete()
    }
    // Cache the record locally.
    communitySeen[theme.id] = theme
    // The entry may have been removed during the upload, so each update checks that it still
    // exists.
    mutex.withLock {
        entries.firstOrNull { it.id == id }?.let {
            it.communityId = theme.id
            it.communityVersion = theme.version
            it.communityMine = true
            // A theme published from this device counts as its own and not as an installed one, so
            // any pending update is cleared.
            it.communityInstalled = false
            it.updateAvailable = null
        }
        _shareDisplayName.value = ShareDisplayName.normalize(authorName)
        saveLocked()
        entries.firstOrNull { it.id == id }?.let { relistLocked() }
    }
    return theme
}

/** Upload metadata; the preview spec is included only when it fits. */
private fun shareMeta(
    name: String,
    description: String,
    authorName: String,
    spec: ThemeSpec,
    termsVersion: String,
    communityId: String?,
): JsonObject = CommunityThemeClient.uploadMeta(
    name = name,
    description = description.trim(),
    authorName = authorName.trim(),
    preview = spec.takeIf { CommunityThemeClient.previewFits(it) },
    replacesId = communityId,
    termsVersion = termsVersion,
)
