/*
 * Installs a versioned native payload under filesDir and publishes its readiness as Compose state.
 * ensure runs on the IO dispatcher and returns at once when the version marker matches; otherwise
 * it takes the archive from assets or SteamService and hands it to install. install extracts into
 * a sibling temp directory, marks .so files executable, writes the marker, then swaps the temp
 * directory in. Since the marker is only written after a successful extraction, an interrupted
 * install leaves isReady false and the next call repeats the work.
 */
package app.jalmetra.neuralscale

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.service.SteamService
import app.jalmetra.utils.AssetUtils
import com.caltania.core.FileUtils
import com.caltania.core.TarCompressorUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The NeuralScale payload travels as a zstd-compressed archive and is extracted into
 * filesDir on first use.
 *
 * A copy bundled in assets/ is preferred; otherwise the archive is fetched through
 * SteamService.
 */
object NeuralScalePayload {
    private const val VERSION = "20261205.3"
    /**
     * The file name embeds VERSION, so changing the version makes ensure look for a different
     * archive.
     */
    private val ARCHIVE = "neuralscale-$VERSION.tzst"

    private val readyState = mutableStateOf(false)

    /** True once the payload is installed and ready to use. */
    val ready: State<Boolean> get() = readyState

    fun directory(filesDir: File): File = File(filesDir, "neuralscale")

    fun isReady(filesDir: File): Boolean {
        val dir = directory(filesDir)
        if (!File(dir, "dll").isDirectory) return false
        // A missing or unreadable marker gives null, which never equals VERSION, so isReady is
        // false.
        return runCatching { File(dir, ".payload.version").readText().trim() }
            .getOrNull() == VERSION
    }

    suspend fun ensure(context: Context, onProgress: (Float) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            if (isReady(context.filesDir)) {
                readyState.value = true
                return@withContext directory(context.filesDir)
            }
            val archive = File(context.filesDir, ARCHIVE)
            // An empty archive file counts as absent. A nonempty existing file is reused without
            // being fetched again.
            if (!archive.isFile || archive.length() == 0L) {
                archive.delete()
                // Prefer a bundled copy; otherwise fetch into the same file.
                val bundled = copyFromAssets(context, archive)
                if (bundled) {
                    onProgress(1f)
                } else {
                    try {
                        SteamService.fetchFileWithFallback(
                            ARCHIVE,
                            archive,
                            context,
                            onProgress,
                        )
                    } catch (e: Exception) {
                        archive.delete()
                        throw e
                    }
                }
            }
            install(archive, context.filesDir)
        }

    private fun copyFromAssets(context: Context, dest: File): Boolean {
        // Opening and closing the asset only tests whether a bundled copy exists.
        val present = runCatching { context.assets.open(ARCHIVE).close() }.isSuccess
        if (!present) return false
        // Copying to a uniquely named .part file and then renaming it means dest only appears once
        // the copy is complete.
        val tmp = File(dest.parentFile, "${dest.name}.${UUID.randomUUID()}.part")
        return runCatching {
            context.assets.open(ARCHIVE).use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
            check(tmp.renameTo(dest)) { "Cannot move $ARCHIVE into place" }
        }.onFailure {
            Timber.w(it, "Failed to copy $ARCHIVE from assets")
            tmp.delete()
        }.isSuccess
    }

    /**
     * The lock serializes installs. The repeated isReady check lets a second caller return the
     * directory the first one produced.
     */
    @Synchronized
    internal fun install(archive: File, filesDir: File): File {
        val dest = directory(filesDir)
        if (isReady(filesDir)) return dest

        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        AssetUtils.deleteTree(tmp)
        tmp.mkdirs()

        if (!TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, archive, tmp) ||
            !File(tmp, "dll").isDirectory
        ) {
            AssetUtils.deleteTree(tmp)
            // The archive is deleted so the next ensure fetches a fresh copy instead of reusing a
            // bad one.
            archive.delete()
            throw IllegalStateException("Failed to extract $ARCHIVE")
        }

        tmp.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".so") }
            .forEach { runCatching { FileUtils.chmod(it, 493) } }

        File(tmp, ".payload.version").writeText(VERSION)

        // The old directory is cleared first, because renameTo onto an existing directory
        // generally fails.
        AssetUtils.deleteTree(dest)
        if (!tmp.renameTo(dest)) {
            AssetUtils.deleteTree(tmp)
            throw IllegalStateException("Failed to promote $ARCHIVE")
        }
        archive.delete()
        Timber.i("NeuralScale payload $VERSION ready at ${dest.absolutePath}")
        readyState.value = true
        return dest
    }
}
