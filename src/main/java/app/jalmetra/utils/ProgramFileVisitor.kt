/*
 * Adds each regular .exe or .dll file met during a file tree walk to the shared list, in any
 * letter case. Each file is recorded with its path relative to base, its size and its modification
 * time.
 */
package app.jalmetra.utils

import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

private class ProgramFileVisitor(
    private val base: Path,
    private val found: ArrayList<FexCodePages.ProgramFile>,
) : SimpleFileVisitor<Path>() {

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        val name = file.fileName?.toString().orEmpty()
        if (
            attrs.isRegularFile &&
            (name.endsWith(".exe", ignoreCase = true) || name.endsWith(".dll", ignoreCase = true))
        ) {
            // Path segments are joined with '/' whatever the platform separator is.
            val relative = base.relativize(file).joinToString("/")
            // A path with any control character or backslash is skipped.
            val controlled = relative.any { character -> character.code < 0x20 || character == '\\' }
            if (!controlled) {
                found += FexCodePages.ProgramFile(
                    path = relative,
                    file = file.toFile(),
                    size = attrs.size(),
                    modified = attrs.lastModifiedTime().toMillis(),
                )
                // The check runs after the add, so the walk stops with 20,001 files in the list.
                if (found.size > 20_000) {
                    return FileVisitResult.TERMINATE
                }
            }
        }
        return FileVisitResult.CONTINUE
    }
}
