/*
 * Adds the path of each regular file met during a file tree walk to the caller's list, skipping
 * every other kind of entry.
 */
package app.jalmetra.utils

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal class RegularFileCollector(
    private val files: ArrayList<Path>,
) : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile) {
            files.add(file)
        }
        return FileVisitResult.CONTINUE
    }

    /**
     * Rethrowing ends the whole walk at the first entry that cannot be visited.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
        throw exc
    }
}
