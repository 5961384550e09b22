/*
 * Replaces a target file with a prepared source file, trying an atomic move first.
 */
package app.jalmetra.mods

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

fun replaceWithPreparedFile(source: File, target: File) {
    runCatching {
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }.recoverCatching { firstFailure ->
        runCatching {
            // If the atomic move fails, a plain replacing move is tried; if that also fails, the
            // first failure is added as suppressed and the second is thrown.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }.onFailure { it.addSuppressed(firstFailure) }.getOrThrow()
    }.getOrThrow()
}
