package app.jalmetra.html5.packed

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/** Random-access packed HTML5 game payload (ZIP or c3ab bundle). */
interface PackedArchive : Closeable {

    fun names(): Sequence<String>

    /** Open a payload entry as a fresh stream. */
    @Throws(IOException::class)
    fun open(name: String): InputStream?

    fun size(name: String): Long?

    companion object {
        // A packed web root names its archive type with a "zip:" or "c3ab:" prefix.
        fun isPackedWebRoot(webRoot: String): Boolean =
            webRoot.startsWith("zip:") || webRoot.startsWith("c3ab:")
    }
}
