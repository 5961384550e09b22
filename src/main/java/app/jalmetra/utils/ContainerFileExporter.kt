package app.jalmetra.utils

import android.content.Context
import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies files out of a game's container to the device's Downloads folder, under
 * "Jalmetra/<game name>", where the user can reach them.
 */
object ContainerFileExporter {
    /** What an export did: how many files it copied, where to, and the names that failed. */
    data class Result(val copied: Int, val destinationLabel: String, val failed: List<String>)

    private const val FOLDER = "Jalmetra"

    /** Where the files of [gameName] go, as the user finds it ("Download/Jalmetra/Portal"). */
    fun destinationLabel(gameName: String): String = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER/${safeName(gameName)}"

    /**
     * Copies [files] in order, telling [onProgress] (file index, name, bytes copied, file size)
     * as it goes; a name already taken gets " (2)", " (3)" ... A file that cannot be read or
     * written is listed as failed and the others go on. Cancelling stops between two blocks.
     */
    suspend fun export(
        context: Context,
        files: List<File>,
        gameName: String,
        onProgress: (Int, String, Long, Long) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$FOLDER/${safeName(gameName)}")
        val failed = mutableListOf<String>()
        var copied = 0
        files.forEachIndexed { index, file ->
            val total = file.length()
            val ok = runCatching {
                target.mkdirs()
                val out = freeName(target, file.name)
                try {
                    file.inputStream().use { input -> out.outputStream().use { output -> copyCancellable(input, output) { onProgress(index, file.name, it, total) } } }
                } catch (e: Throwable) {
                    out.delete()
                    throw e
                }
            }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }.isSuccess
            if (ok) copied++ else failed += file.name
        }
        Result(copied, destinationLabel(gameName), failed)
    }

    private fun safeName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "Game" }

    private fun freeName(dir: File, name: String): File {
        var file = File(dir, name)
        var n = 2
        while (file.exists()) {
            file = File(dir, "${name.substringBeforeLast('.', name)} ($n)${if ('.' in name) "." + name.substringAfterLast('.') else ""}")
            n++
        }
        return file
    }
}
