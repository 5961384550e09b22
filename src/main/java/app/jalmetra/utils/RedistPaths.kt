package app.jalmetra.utils

import java.io.File
import java.util.Locale

/**
 * Lookups for store redistributable directories, preferring exact name matches and falling back
 * to case-insensitive ones.
 */
object RedistPaths {
    fun child(dir: File, name: String): File? {
        val children = dir.listFiles() ?: return null
        // An exact match wins when both "Redist" and "redist" exist. A null listing, such as for a
        // non-directory, returns null.
        return children.firstOrNull { it.name == name }
            ?: children.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    /**
     * Resolves a slash/backslash-delimited path segment by segment. Any missing segment returns
     * null; empty and `.` segments are ignored, and a path containing `..` or no segments is rejected.
     */
    fun resolve(root: File, relativePath: String): File? {
        val segments = relativePath
            .replace('\\', '/')
            .split('/')
            .filter { it.isNotEmpty() && it != "." }
        // Rejecting ".." keeps resolution inside root; "a\\.\\b" becomes segments [a, b].
        if (segments.isEmpty() || segments.any { it == ".." }) return null

        var current: File? = root
        for (segment in segments) {
            current = child(current ?: return null, segment) ?: return null
        }
        return current
    }

    /**
     * Returns installer-shaped files directly inside [dir], sorted case-insensitively.
     */
    fun installersIn(dir: File): List<File> {
        return dir.listFiles()
            ?.filter {
                it.isFile &&
                    (it.name.endsWith(".exe", ignoreCase = true) || it.name.endsWith(".msi", ignoreCase = true))
            }
            ?.sortedBy { it.name.lowercase(Locale.ROOT) }
            .orEmpty()
    }
}
