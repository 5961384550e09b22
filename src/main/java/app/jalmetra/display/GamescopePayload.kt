/*
 * Makes sure a versioned gamescope payload is unpacked and usable. ensure checks the version
 * marker, obtains the archive from APK assets or by download, then hands it to install. install
 * extracts into a sibling staging directory, stamps the marker there and swaps it in afterwards,
 * so a tree that fails to extract is never promoted. The archive is deleted after a successful
 * install or a failed extraction. Progress goes through the caller's callback, with 1 reported at
 * once for an asset copy.
 */
package app.jalmetra.display

import android.content.Context

import app.jalmetra.service.SteamService
import app.jalmetra.utils.AssetUtils

import com.caltania.core.TarCompressorUtils

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Installs the gamescope payload archive `gamescope-jalmetra-<version>.tzst`
 * into the directory given by GamescopeSettings.gamescopeDir, extracting it via
 * com.caltania.core.TarCompressorUtils.extract.
 *
 * Idempotent: re-running with the same version is a no-op once the marker
 * `.payload.version` matches.
 */
object GamescopePayload {

    fun directory(filesDir: File): File = GamescopeSettings.gamescopeDir(filesDir)

    /**
     * Ready needs both a bin directory and a marker whose trimmed text equals the expected
     * version; a missing or unreadable marker counts as not ready.
     */
    fun isReady(filesDir: File): Boolean {
        val dir = directory(filesDir)
        if (!File(dir, "bin").isDirectory) return false
        val installed = runCatching {
            File(dir, ".payload.version").readText().trim()
        }.getOrNull()
        return installed == "20261205.1"
    }

    /** Suspending ensure(). Returns the payload directory once the binary is ready to exec. */
    suspend fun ensure(
        context: Context,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
            val filesDir = context.filesDir
            if (isReady(filesDir)) return@withContext directory(filesDir)

            val archive = File(filesDir, "gamescope-jalmetra-20261205.1.tzst")
            // An absent or empty archive is removed and obtained again; a non-empty one already on
            // disk is reused as is.
            if (!archive.isFile || archive.length() == 0L) {
                archive.delete()
                val copied = copyFromAssets(context, archive)
                if (copied) {
                    onProgress(1f)
                } else {
                    try {
                        SteamService.fetchFileWithFallback(
                            "gamescope-jalmetra-20261205.1.tzst",
                            archive,
                            context,
                            onProgress,
                        )
                    } catch (e: Exception) {
                        // Removing the partial download before rethrowing stops a truncated but
                        // non-empty file from passing the size check on the next call.
                        archive.delete()
                        throw e
                    }
                }
            }

            install(archive, filesDir)
        }

    /** Returns true on success, false if the asset is missing from APK assets/ or copying fails. */
    private fun copyFromAssets(context: Context, dest: File): Boolean {
        try {
            // This open only tests that the asset exists, so a missing asset falls through to
            // download without creating a temp file.
            context.assets.open("gamescope-jalmetra-20261205.1.tzst").close()
        } catch (_: Throwable) {
            // Asset not present, signal back to caller to download instead.
            return false
        }
        // Copying goes to a uniquely named .part file that is then renamed, so dest only appears
        // once fully written.
        val tmp = File(dest.parentFile, "${dest.name}.${UUID.randomUUID()}.part")
        try {
            context.assets.open("gamescope-jalmetra-20261205.1.tzst").use { input ->
                tmp.outputStream().use { out -> input.copyTo(out) }
            }
            if (!tmp.renameTo(dest)) {
                tmp.delete()
                return false
            }
            return true
        } catch (e: Throwable) {
            Timber.w(e, "Failed to copy gamescope-jalmetra-20261205.1.tzst from assets")
            tmp.delete()
            return false
        }
    }

    /**
     * Synchronized so concurrent callers cannot extract into the same staging directory; the
     * isReady recheck lets a later caller return the directory an earlier one built.
     */
    @Synchronized
    internal fun install(archive: File, filesDir: File): File {
        val dir = directory(filesDir)
        if (isReady(filesDir)) return dir

        // Staging is a sibling named after dir with a .tmp suffix, cleared first so earlier
        // contents do not mix into the new tree.
        val staging = File(dir.parentFile, "${dir.name}.tmp")
        AssetUtils.deleteTree(staging)
        staging.mkdirs()

        // On failure the archive is deleted as well, so the next ensure obtains a fresh copy
        // instead of retrying the same file.
        val extracted = TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, archive, staging)
        if (!extracted) {
            AssetUtils.deleteTree(staging)
            archive.delete()
            throw IllegalStateException("Failed to extract gamescope-jalmetra-20261205.1.tzst")
        }

        // The marker is written inside staging before the swap, so the promoted directory passes
        // isReady as soon as it exists.
        File(staging, ".payload.version").writeText("20261205.1")
        // The old tree is removed so staging can take its name; if the rename then fails, neither
        // tree remains, the archive is kept, and the next call installs again.
        AssetUtils.deleteTree(dir)
        if (!staging.renameTo(dir)) {
            AssetUtils.deleteTree(staging)
            throw IllegalStateException("Failed to promote gamescope-jalmetra-20261205.1.tzst")
        }
        archive.delete()
        Timber.i("Gamescope payload 20261205.1 ready at ${dir.absolutePath}")
        return dir
    }
}
