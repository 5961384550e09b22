package app.jalmetra.theme

import java.io.File
import kotlinx.coroutines.sync.withLock

// The losing version of ThemeManager.shareTheme, moved out of ThemeManager.kt unchanged: it
// packs the theme folder with CommunityThemePackage.write(File, File, String, String?, String?)
// and uploads with CommunityThemeClient.share(...), shapes that exist nowhere. The version that
// packs the shared spec and uploads it with its terms (ThemeManagerShareTheme.kt) is built.
object ThemeManager {

    /** Share an installed theme to the community. */
    suspend fun shareTheme(
        id: String,
        title: String,
        description: String,
        installName: String?,
        squarePath: String?,
    ): Result<Unit> = communityOp("shareTheme", "invalid_theme", true) {
        val entry = mutex.withLock { requireNotNull(entries.find { it.id == id }) { "No theme $id" } }
        val existing = entry.communityId
        // Built inside the theme's state folder and deleted afterwards.
        val tmp = File(stateDir(id).apply { mkdirs() }, ".share.zip")
        try {
            CommunityThemePackage.write(themeDir(id), tmp, description, installName, squarePath)
            val sharedId = community.share(id, tmp, existing, title)
            mutex.withLock {
                // A null id from the server keeps the existing one.
                if (sharedId != null) entry.communityId = sharedId
                entry.communityMine = true
                saveLocked()
                // Sharing does not change the spec, so a relist is enough.
                relistLocked()
            }
        } finally {
            tmp.delete()
        }
    }
}
