package app.jalmetra.utils

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import timber.log.Timber

/**
 * File helpers for unpacked asset payloads.
 */
object AssetUtils {
    /**
     * Deletes [dir] and everything under it, as far as it can; true when nothing of it is left.
     * Symbolic links are removed as links and never followed, so a link that points out of the
     * tree leaves its target alone.
     */
    fun deleteTree(dir: File): Boolean {
        val root = dir.toPath()
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return true
        try {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(d: Path, exc: IOException?): FileVisitResult {
                    if (exc != null) throw exc
                    Files.deleteIfExists(d)
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (e: IOException) {
            // Callers clean up before or after an unpack; what is left is retried on the next one.
            Timber.tag("AssetUtils").w(e, "Could not delete all of $dir")
        }
        return !Files.exists(root, LinkOption.NOFOLLOW_LINKS)
    }
}
