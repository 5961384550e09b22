package app.jalmetra.theme

import android.net.Uri
import java.io.File
import java.io.IOException

/** Stages a ZIP from a SAF uri and installs it, enabled. */
internal suspend fun ThemeManager.importAndEnableZip(uri: Uri): InstalledTheme {
    val tmp = File(appContext.cacheDir, "theme-import-${System.nanoTime()}.zip")
    try {
        // Copy is capped at 100 MiB.
        appContext.contentResolver.openInputStream(uri)?.use { copyCapped(it, tmp, 100L * 1024 * 1024) }
            ?: throw IOException("Cannot read the selected file")
        // Drops the last extension, e.g. "Neon.zip" becomes "Neon"; null when no name.
        val suggested = displayName(uri)?.substringBeforeLast('.')
        return installZip(tmp, suggested, enable = true, null)
    } finally {
        // Runs on success and failure alike.
        tmp.delete()
    }
}
