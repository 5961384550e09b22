package app.jalmetra.theme

import java.io.File

/**
 * Zip-specific safety checks for reading theme archives.
 */
object ThemeZip {
    /** macOS zipping litters the archive with these; a theme shared that way shouldn't
     * look like it has extra folders in it. */
    private val IGNORED_TOP = setOf("__MACOSX", ".DS_Store")

    /**
     * Reduces a zip entry's name to a safe relative path, or null if it escapes the
     * extraction root (`..`, a leading `/` or drive letter) or contains NUL.
     * Backslashes are treated as separators too: some zips are written on Windows.
     */
    fun safeEntryPath(name: String): String? {
        val normalized = name.replace('\\', '/')
        if (normalized.startsWith("/") || normalized.contains('\u0000') ||
            Regex("^[A-Za-z]:").containsMatchIn(normalized)
        ) {
            return null
        }
        // Empty and "." segments are dropped, so "a//./b" becomes "a/b", and a name of only "./"
        // leaves nothing and is refused below.
        val parts = normalized.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty()) return null
        // ".." is refused anywhere, even where it would stay inside the root, as in "a/../b".
        if (parts.any { it == ".." }) return null
        return parts.joinToString("/")
    }

    /**
     * Names of the zip's central-directory entries flagged as Unix symbolic links.
     * java.util.zip lets one be listed and read, and [extract] would write the target
     * as a plain file — refuse the zip outright rather than quietly turning a link
     * into a scrap of text.
     *
     * Reads the central directory directly: ZipFile doesn't surface the external-
     * attribute bits that mark a link.
     */
    @Throws(java.io.IOException::class)
    fun symlinkEntries(zip: File): Set<String> {
        val out = HashSet<String>()
        java.io.RandomAccessFile(zip, "r").use { raf ->
            val length = raf.length()
            if (length < 22) return out
            // End of central directory sits at the tail; it can be preceded by a
            // comment of up to 64K, so scan back for its signature.
            val tailSize = minOf(length, 22L + 0xFFFF).toInt()
            val tail = ByteArray(tailSize)
            raf.seek(length - tailSize)
            raf.readFully(tail)
            fun le32(b: ByteArray, at: Int) =
                (b[at].toLong() and 0xFF) or ((b[at + 1].toLong() and 0xFF) shl 8) or
                    ((b[at + 2].toLong() and 0xFF) shl 16) or ((b[at + 3].toLong() and 0xFF) shl 24)
            fun le16(b: ByteArray, at: Int) =
                (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

            var eocd = -1
            // The search starts 22 bytes from the end, because a record needs 22 bytes. It works
            // backwards, so the match nearest the tail wins.
            for (i in tail.size - 22 downTo 0) {
                if (le32(tail, i) == 0x06054b50L) { eocd = i; break }
            }
            if (eocd < 0) return out  // no end-of-central-directory record
            // Reads the total entry count, central-directory size and central-directory offset, at
            // EOCD offsets 10, 12 and 16.
            val entries = le16(tail, eocd + 10)
            val cdSize = le32(tail, eocd + 12)
            val cdOffset = le32(tail, eocd + 16)
            // A central directory that runs past the end of the file gives an empty set instead of
            // a read error.
            if (cdOffset + cdSize > length || cdSize > Int.MAX_VALUE) return out

            val cd = ByteArray(cdSize.toInt())
            raf.seek(cdOffset)
            raf.readFully(cd)
            var p = 0
            repeat(entries) {
                if (p + 46 > cd.size || le32(cd, p) != 0x02014b50L) return out   // truncated or garbled: stop.
                val versionMadeBy = le16(cd, p + 4)
                val nameLen = le16(cd, p + 28)
                val extraLen = le16(cd, p + 30)
                val commentLen = le16(cd, p + 32)
                val externalAttrs = le32(cd, p + 38)
                if (p + 46 + nameLen > cd.size) return out
                val name = String(cd, p + 46, nameLen, Charsets.UTF_8)
                // High two bytes of the external attributes hold Unix st_mode, and the
                // creator OS is the top byte of "version made by" (3 = Unix).
                if (versionMadeBy shr 8 == 3 && (externalAttrs shr 16) and 0xF000L == 0xA000L) {
                    out.add(name)
                }
                // Each record is 46 fixed bytes plus its name, extra field and comment, e.g. 46 +
                // 9 + 0 + 0 = 55.
                p += 46 + nameLen + extraLen + commentLen
            }
        }
        return out
    }

    /**
     * Unzips [zip] into [dest], refusing anything with more than [maxEntries] files or
     * more than [maxBytes] once unpacked.
     *
     * Rejects symbolic links outright and, for ordinary entries, canonicalises the
     * target path in case one's name tricks the joined path back out.
     */
    @Throws(java.io.IOException::class)
    fun extract(
        zip: File,
        dest: File,
        maxEntries: Int = 2000,
        maxBytes: Long = 200L * 1024 * 1024,
    ) {
        // This runs before ZipFile opens the archive, so a link entry is never turned into a plain
        // file.
        if (symlinkEntries(zip).isNotEmpty()) {
            throw java.io.IOException("Zip contains symbolic links")
        }
        val root = dest.canonicalPath
        java.util.zip.ZipFile(zip).use { z ->
            val entries = z.entries().toList()
            // The entry count is checked before anything is written to [dest].
            if (entries.size > maxEntries) throw java.io.IOException("Zip has too many files")

            var written = 0L
            for (entry in entries) {
                // Reject names that would land outside [dest].
                val safeName = safeEntryPath(entry.name)
                    ?: throw java.io.IOException("Unsafe path in zip: ${entry.name}")
                val target = File(dest, safeName)
                // The trailing separator stops a sibling such as "dest2" from passing as inside
                // "dest". A name that resolves to the root itself is refused too.
                if (!target.canonicalPath.startsWith("$root${File.separator}")) {
                    throw java.io.IOException("Unsafe path in zip: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                z.getInputStream(entry).use { input ->
                    java.io.FileOutputStream(target).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // The count runs across all entries, so the cap applies to the whole
                            // archive. The chunk that crosses it is never written.
                            written += n
                            if (written > maxBytes) {
                                throw java.io.IOException("Zip unpacks to more than ${maxBytes / (1024 * 1024)} MB")
                            }
                            out.write(buf, 0, n)
                        }
                    }
                }
            }
        }
    }

    /**
     * The theme folder — [dir] itself, or its single subfolder when that one is a
     * theme folder. Null otherwise.
     *
     * macOS zipping litters the archive with `__MACOSX/` and `.DS_Store`; those
     * don't count as extra folders.
     */
    fun findThemeRoot(dir: File): File? {
        if (ThemeLoader.isThemeFolder(dir)) return dir
        val children = dir.listFiles() ?: return null
        // "._" AppleDouble companions are ignored too, like the names in IGNORED_TOP.
        val real = children.filter { it.name !in IGNORED_TOP && !it.name.startsWith("._") }
        val folders = real.filter { it.isDirectory }
        // A loose visible file sitting next to a single folder is still ambiguous.
        if (folders.size != 1 || real.any { it.isFile && !it.name.startsWith(".") }) return null
        return folders[0].takeIf { ThemeLoader.isThemeFolder(it) }
    }
}
