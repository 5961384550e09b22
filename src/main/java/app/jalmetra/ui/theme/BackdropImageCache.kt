package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/**
 * A small memory cache of decoded theme images, keyed as [decodeBackdrop] keys them: the file's
 * absolute path, modification time and length, so a rewritten file never hits a stale entry. The
 * least recently used entries go once [maxEntries] is passed.
 */
class BackdropImageCache(private val maxEntries: Int = 6) {
    private val entries = object : LinkedHashMap<String, ImageBitmap?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap?>?): Boolean =
            size > maxEntries
    }

    /**
     * The decoded image for the file at [path] as it is on disk now, or null when it is not
     * cached. Lets a composable paint a cached image in its first frame.
     */
    fun peek(path: String): ImageBitmap? {
        val file = File(path)
        return get("${file.absolutePath}:${file.lastModified()}:${file.length()}")
    }

    @Synchronized
    fun get(key: String): ImageBitmap? = entries[key]

    @Synchronized
    fun put(key: String, image: ImageBitmap?) {
        entries[key] = image
    }
}
