/*
 * Adapts a Commons Compress ZipFile to PackedArchive by looking entries up by name. Directory
 * entries count as absent for size and open, yet names still lists them. Closing the archive
 * closes the zip.
 */
package app.jalmetra.html5.packed

import java.io.IOException
import java.io.InputStream
import org.apache.commons.compress.archivers.zip.ZipFile

/** [PackedArchive] backed by an Apache Commons [ZipFile]. */
class ZipPackedArchive(private val zip: ZipFile) : PackedArchive {

    override fun size(name: String): Long? {
        val entry = zip.getEntry(name) ?: return null
        return if (entry.isDirectory) null else entry.size
    }

    @Throws(IOException::class)
    override fun open(name: String): InputStream? {
        val entry = zip.getEntry(name) ?: return null
        if (entry.isDirectory) return null
        return zip.getInputStream(entry)
    }

    override fun names(): Sequence<String> =
        zip.entries.asSequence().map { it.name }

    override fun close() {
        zip.close()
    }
}
