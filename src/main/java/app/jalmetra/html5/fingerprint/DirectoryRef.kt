package app.jalmetra.html5.fingerprint

/**
 * Abstraction over a directory tree, such as the contents of a ZIP archive,
 * addressed by relative paths.
 */
interface DirectoryRef {
    /** Returns true if [relPath] is a file or directory within this ref. */
    fun exists(relPath: String): Boolean

    /** Lists direct children (files and directory names) of [relPath]. */
    fun listFiles(relPath: String): List<String>

    /** Returns the text content of [relPath], or null if it cannot be read. */
    fun readText(relPath: String): String? = null
}
