package app.jalmetra.optimize

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import org.json.JSONObject

import timber.log.Timber

/**
 * Stores the optimize state in `.jalmetra/optimize/state.json`, replaced atomically
 * where the file system supports it.
 */
class OptimizeStore(rootDir: File) {

    val dir: File = File(rootDir, ".jalmetra/optimize")
    private val file: File = File(dir, "state.json")

    /** Reads the stored state; a missing or unreadable file yields a fresh default state. */
    fun read(): OptimizeLocalState {
        // A missing file is the normal first run and is not logged.
        if (!file.isFile) return OptimizeLocalState()
        return try {
            OptimizeLocalState.fromJson(JSONObject(file.readText()))
        } catch (e: Exception) {
            // Malformed JSON or a fromJson failure both end here. The next write replaces the
            // file.
            Timber.tag("Optimize").w(e, "state.json unreadable, starting fresh")
            OptimizeLocalState()
        }
    }

    /** Writes a temp file in the same directory, then moves it over state.json, atomically
     * when supported. */
    fun write(state: OptimizeLocalState) {
        // The temp file needs the directory to exist.
        dir.mkdirs()
        // Kept in the same directory so the move stays on one file system, which ATOMIC_MOVE
        // needs.
        val tmp = File(dir, "state.json.tmp")
        // A failure while writing leaves state.json untouched.
        tmp.writeText(state.toJson().toString())
        try {
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // This replace is not atomic.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Per-rung working directory, named after the profile's wire id and the rung id with
     * every character outside `[A-Za-z0-9._-]` replaced by `_`.
     */
    fun rungDir(profile: OptimizeProfile, rungId: String): File =
        File(dir, "${profile.wireId}-${rungId.replace(Regex("[^A-Za-z0-9._-]"), "_")}")

    /**
     * Deletes a rung's working directory, and also a directory named by the sanitized
     * rung id alone if one exists below the optimize directory.
     */
    fun dropRungDir(profile: OptimizeProfile, rungId: String) {
        val rungDir = rungDir(profile, rungId)
        // Named by the sanitized rung id alone, without the profile prefix.
        val profileDir = File(dir, rungId.replace(Regex("[^A-Za-z0-9._-]"), "_"))

        rungDir.deleteRecursively()
        // Dots survive sanitizing, so an id of ".." or "." resolves to the parent or to dir
        // itself. This check blocks deleting either.
        if (profileDir.isDirectory && isBelowDir(profileDir)) {
            profileDir.deleteRecursively()
        }
    }

    private fun isBelowDir(target: File): Boolean {
        // Canonical paths resolve ".." and symlinks before comparing.
        val base = dir.canonicalFile.toPath()
        val resolved = target.canonicalFile.toPath()
        // Path.startsWith compares whole name elements, so a sibling like "optimize2" does not
        // count as below.
        return resolved != base && resolved.startsWith(base)
    }
}
