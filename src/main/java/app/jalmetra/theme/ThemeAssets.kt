package app.jalmetra.theme

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Resolves an asset reference a theme points at (a `bg.image` / `screen.background.image` /
 * `font.source` / card `artwork`) to a file that is safe to read back. The reference is decoded,
 * made canonical, and must then lie beneath its root *and* the themes library root, and be an
 * existing regular file; otherwise the result is null.
 */
internal class ThemeAssets(
    private val themesRoot: File,
    private val fontCache: File? = null,
    private val folderLookup: (String) -> File? = { null },
    private val remoteDir: (File) -> File? = { null },
) {
    // Falls back to the absolute path when canonicalization throws.
    private val rootPath = canonical(themesRoot) ?: themesRoot.absolutePath

    fun resolve(rawUrl: String, themeRoot: File, baseDir: String): String? {
        var ref = rawUrl.trim().trim('"', '\'')
        val lower = ref.lowercase()
        if (RemoteFonts.isHttps(ref) || RemoteFonts.isData(ref)) {
            return remote(themeRoot) { RemoteFonts.localImage(it, ref) }
        }
        // Any data: or http: reference not accepted above is refused rather than read as a
        // relative path.
        if (lower.startsWith("data:") || lower.startsWith("http:")) return null
        // file:// URLs are only accepted when they point inside the themes library.
        if (lower.startsWith("file://")) {
            return inside(File(percentDecode(ref.substring(7)).substringBefore('?')), themesRoot)
        }

        val path = ref.substringBefore('?').substringBefore('#')
        ref = path
        // A reference into a custom theme folder resolves against that folder when it is known.
        if (path.startsWith("/themes_custom/")) {
            val components = percentDecode(path.removePrefix("/themes_custom/"))
            val owner = components.substringBefore('/')
            // With no '/' after the owner, inner is empty, so a bare folder reference yields null.
            val inner = components.substringAfter('/', "")
            if (inner.isEmpty()) return null
            // An unknown owner falls back to the current theme's root.
            val ownerRoot = folderLookup(owner) ?: themeRoot
            return inside(File(ownerRoot, inner), ownerRoot)
        }
        // Any other absolute path is refused.
        if (path.startsWith("/")) return null
        // Decoding follows the join; ".." segments, encoded or not, are caught by the canonical
        // check in inside.
        val relative = percentDecode(if (baseDir.isEmpty()) path else "$baseDir/$path")
        return inside(File(themeRoot, relative), themeRoot)
    }

    /** Resolves a font source, taking https sources from the remote cache, and makes the result
     * loadable through [ThemeFonts]. */
    fun resolveFont(rawUrl: String, themeRoot: File, baseDir: String): String? {
        val trimmed = rawUrl.trim().trim('"', '\'')
        val local = if (RemoteFonts.isHttps(trimmed)) {
            remote(themeRoot) { RemoteFonts.localFile(it, trimmed) }
        } else {
            resolve(trimmed, themeRoot, baseDir)
        }
        return local?.let { ThemeFonts.loadable(it, fontCache) }
    }

    fun remoteImport(url: String, themeRoot: File): File? =
        remote(themeRoot) { RemoteFonts.cachedImport(it, url) }?.let(::File)

    private fun remote(file: File, pathFor: (File) -> File?): String? {
        val remotes = remoteDir(file) ?: return null
        val selected = pathFor(remotes) ?: return null
        return inside(selected, remotes)
    }

    private fun inside(file: File, root: File): String? {
        val target = canonical(file) ?: return null
        val parent = canonical(root) ?: return null
        val sep = File.separator
        // The separator suffix keeps a sibling such as "themes2" from passing as inside "themes",
        // and means the root itself never matches. Both roots must contain the target.
        if (!target.startsWith(parent + sep) || !target.startsWith(rootPath + sep)) return null
        return if (File(target).isFile) target else null
    }

    companion object {
        fun canonical(f: File): String? = try { f.canonicalPath } catch (_: IOException) { null }

        fun percentDecode(s: String): String {
            if ('%' !in s) return s
            val output = ByteArrayOutputStream()
            var index = 0
            while (index < s.length) {
                // A '%' without two following characters, or with non-hex digits, is kept as a
                // literal character.
                if (s[index] == '%' && index + 2 < s.length) {
                    val decoded = s.substring(index + 1, index + 3).toIntOrNull(16)
                    if (decoded != null) {
                        output.write(decoded)
                        index += 3
                        continue
                    }
                }
                // Bytes are collected and decoded as UTF-8 once at the end, so sequences like
                // %C3%A9 form one character.
                output.write(s[index].toString().toByteArray(Charsets.UTF_8))
                index++
            }
            return output.toString(Charsets.UTF_8.name())
        }
    }
}
