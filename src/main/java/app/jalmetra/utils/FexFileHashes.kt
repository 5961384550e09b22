/*
 * Hashes files with SHA-256 and keeps a JSON cache keyed by absolute path, where each entry stores
 * the file's size, modification time and hex digest. sha256 reuses a cached digest when both size
 * and time match, and otherwise reads the file and stores a new entry. save removes entries for
 * paths that are no longer regular files, then writes the JSON. Both calls share the entries
 * object and the changed flag, so nothing persists until save runs after a new hash.
 */
package app.jalmetra.utils

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import timber.log.Timber

/**
 * Caches SHA-256 hashes of files per absolute path; a cached hash is reused only while the
 * file's size and modification time are unchanged.
 */
class FexFileHashes(private val cacheFile: File) {
    private var changed = false
    private var hashed = 0

    /**
     * A missing, unreadable or malformed cache file starts an empty cache instead of throwing.
     */
    private val entries = runCatching { if (cacheFile.isFile) JSONObject(cacheFile.readText()) else null }
        .getOrNull() ?: JSONObject()

    /** null when the file is gone, could not be read, or is over 4 GiB. */
    fun sha256(file: File): String? {
        if (!file.isFile) {
            return null
        }
        val path = file.absolutePath
        val size = file.length()
        val mtime = file.lastModified()
        // The -1 defaults make entries lacking size or modified fall through to rehashing. So do
        // digests that are not 64 characters long.
        entries.optJSONObject(path)
            ?.takeIf { it.optLong("size", -1L) == size && it.optLong("modified", -1L) == mtime }
            ?.optString("sha256")
            ?.takeIf { it.length == 64 }
            ?.let { return it }
        // Only files above 2^32 bytes are refused, so a file of exactly 4 GiB is still hashed.
        if (size > 1L shl 32) {
            return null
        }
        // Read failures are logged and return null, and no cache entry is stored for them.
        val result = runCatching { hashFile(file) }
        if (result.isFailure) {
            Timber.tag("FexFileHashes").w(result.exceptionOrNull(), "Could not hash " + file.name)
        }
        return result.getOrNull()?.also { hash ->
            hashed++
            entries.put(
                path,
                JSONObject()
                    .put("size", size)
                    .put("modified", mtime)
                    .put("sha256", hash),
            )
            changed = true
        }
    }

    /** Drops entries whose files are gone, then writes the cache if anything changed. */
    fun save() {
        if (!changed) {
            return
        }
        runCatching {
            // The keys are copied to a list first so that entries can be removed during the loop.
            for (path in entries.keys().asSequence().toList()) {
                if (!File(path).isFile) {
                    entries.remove(path)
                }
            }
            cacheFile.parentFile?.mkdirs()
            cacheFile.writeText(entries.toString())
            // The flag is cleared only after a successful write, so a failed save tries again on
            // its next call.
            changed = false
        }.onFailure { failure ->
            Timber.tag("FexFileHashes").w(failure, "Could not write the file hash cache")
        }
    }

    private fun hashFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 18)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character string that the
        // cache check expects.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object
}
