package app.jalmetra.utils

import android.os.StatFs
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

/**
 * Free space and folder sizes for installs and downloads.
 */
object StorageUtils {
    private val BINARY_UNITS = arrayOf("B", "KiB", "MiB", "GiB", "TiB", "PiB")

    /** [bytes] in powers of 1024 with IEC units, e.g. 1536 gives "1.50 KiB". */
    fun formatBinarySize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < BINARY_UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.2f %s", value, BINARY_UNITS[unit])
    }

    /** Bytes free for this app on the volume holding [path], which must exist. */
    fun getAvailableSpace(path: String): Long = StatFs(path).availableBytes

    /** Like [getAvailableSpace] for a folder not created yet: its nearest existing parent is asked. */
    fun getAvailableSpaceForUncreatedPath(path: String): Long {
        var existing: File? = File(path).absoluteFile
        while (existing != null && !existing.exists()) existing = existing.parentFile
        return getAvailableSpace((existing ?: File("/")).path)
    }

    /** The total size of the regular files under [path]; links are not followed. 0 when absent. */
    fun getFolderSize(path: String): Long {
        val root = File(path).toPath()
        if (!Files.exists(root)) return 0L
        var total = 0L
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile) total += attrs.size()
                return FileVisitResult.CONTINUE
            }

            // A file that vanishes or can't be read mid-walk is left out of the sum.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return total
    }

    /**
     * Null when [requiredBytes] fit on [installDir]'s volume, else a message saying how much is
     * missing. Chunks already in [chunkCacheDir] count as free: they are deleted as they are
     * written into the install.
     */
    fun downloadSpaceShortfall(installDir: File, requiredBytes: Long, chunkCacheDir: File): String? {
        val free = getAvailableSpaceForUncreatedPath(installDir.path) + getFolderSize(chunkCacheDir.path)
        if (free >= requiredBytes) return null
        return "Not enough storage space: ${formatBinarySize(requiredBytes)} needed, ${formatBinarySize(free)} free"
    }
}
