package app.jalmetra.html5.host

import java.io.File

/**
 * Case-insensitive path resolution under an install directory.
 */
internal object Html5DiskPath {

    /**
     * Joins [relPath] under [root] one segment at a time; when a segment is missing it is matched
     * case-insensitively against the directory's actual entries. Returns null if [relPath] contains
     * a `..` segment, or when a segment has no match and [createIfMissing] is false. With
     * [createIfMissing], an unmatched segment is kept as given.
     */
    fun resolveCaseInsensitive(root: File, relPath: String, createIfMissing: Boolean = false): File? {
        var current = root
        // For example, "\Data\.\Save.json" becomes ["Data", "Save.json"].
        val segments = relPath.replace('\\', '/').trim('/').split('/').filter { it.isNotEmpty() && it != "." }
        // Any parent segment is rejected before the disk is touched.
        if (segments.any { it == ".." }) return null
        for (seg in segments) {
            val exact = File(current, seg)
            when {
                exact.exists() -> current = exact
                else -> {
                    // Fallback: case-insensitive sibling match.
                    val siblings = current.list() ?: if (createIfMissing) emptyArray() else return null
                    // If several entries differ only in case, the first one listed wins.
                    val match = siblings.firstOrNull { it.equals(seg, ignoreCase = true) }
                    current = if (match != null) File(current, match) else if (createIfMissing) exact else return null
                }
            }
        }
        // An empty or all-slash relPath yields root itself.
        return current
    }
}
