package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import timber.log.Timber

/**
 * Makes a theme's font file one the app can load. TTF and OTF files are used where they lie; a
 * WOFF or WOFF2 font is decoded once into the font cache folder, under a name taken from the
 * SHA-1 of its bytes, and the decoded copy is used instead.
 */
object ThemeFonts {
    /**
     * The path of a loadable font for the font file at [path]: the file itself when it is a
     * TTF/OTF, its decoded copy in [fontCache] when it is a web font, or null when it is no font,
     * can't be decoded, or needs decoding and there is no [fontCache].
     */
    fun loadable(path: String, fontCache: File?): String? {
        val file = File(path)
        val bytes = try {
            file.readBytes()
        } catch (e: IOException) {
            Timber.w(e, "ThemeFonts: %s unreadable", path)
            return null
        }
        return when (val ext = RemoteFonts.fontExt(bytes)) {
            "ttf", "otf" -> file.path
            "woff", "woff2" -> {
                val cache = fontCache ?: return null
                val sfnt = (if (ext == "woff") WoffDecoder.decode(bytes) else Woff2Decoder.decode(bytes)) ?: return null
                val name = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } +
                    if (WoffDecoder.isCff(sfnt)) ".otf" else ".ttf"
                val decoded = File(cache, name)
                // The name follows the bytes, so a copy already there is the same font.
                if (!decoded.isFile) {
                    try {
                        cache.mkdirs()
                        val tmp = File(cache, "$name.tmp")
                        tmp.writeBytes(sfnt)
                        if (!tmp.renameTo(decoded)) {
                            tmp.delete()
                            return null
                        }
                    } catch (e: IOException) {
                        Timber.w(e, "ThemeFonts: decoded font of %s not saved", path)
                        return null
                    }
                }
                decoded.path
            }
            else -> null
        }
    }

    /** Deletes every file in [dir] whose path is not in [keep]. */
    fun prune(dir: File, keep: Set<String>) {
        dir.listFiles()?.forEach { file ->
            if (file.path !in keep && file.absolutePath !in keep) file.deleteRecursively()
        }
    }
}
