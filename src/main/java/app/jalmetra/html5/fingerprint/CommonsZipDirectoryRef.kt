package app.jalmetra.html5.fingerprint

import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Reads directly from [org.apache.commons.compress.archivers.zip.ZipFile].
 * Never extracts the ZIP to disk — content bytes are read on demand.
 */
internal class CommonsZipDirectoryRef(private val zip: ZipFile) : DirectoryRef {

    // Build a snapshot of all entry names once so lookups are O(1).
    private val entryNames: Set<String> = zip.entries.asSequence()
        .map { it.name }
        .toSet()

    override fun exists(relPath: String): Boolean {
        val normalized = relPath.trimEnd('/')
        if (entryNames.contains(normalized)) return true
        if (entryNames.contains("$normalized/")) return true
        // Covers implicit directories: the entry "a/b.js" alone makes exists("a") true.
        return entryNames.any { it.startsWith("$normalized/") }
    }

    override fun listFiles(relPath: String): List<String> {
        // For example, "assets" becomes "assets/", and "assets/img/x.png" is listed as "img". An
        // empty path or "." lists the root.
        val dir = if (relPath.isEmpty() || relPath == ".") "" else relPath.trimEnd('/') + "/"
        return entryNames
            .filter { it.startsWith(dir) && it != dir }
            .map { it.removePrefix(dir).substringBefore('/') }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    override fun readText(relPath: String): String? {
        val name = relPath.trimEnd('/')
        val entry = zip.getEntry(name) ?: return null
        if (entry.isDirectory) return null
        // Any read failure gives null instead of throwing.
        return try { zip.getInputStream(entry).use { it.reader(Charsets.UTF_8).readText() } } catch (_: Throwable) { null }
    }
}
