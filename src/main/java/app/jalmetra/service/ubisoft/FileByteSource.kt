/*
 * Reads byte ranges of a local file through one read-only RandomAccessFile, kept open until close.
 */
package app.jalmetra.service.ubisoft

import java.io.File
import java.io.RandomAccessFile

/** Random-access reads off a local file. */
class FileByteSource(file: File) : ByteSource {
    private val raf = RandomAccessFile(file, "r")
    override fun getSize(): Long = raf.length()

    override fun read(offset: Long, length: Int): ByteArray {
        val buf = ByteArray(length)
        raf.seek(offset)
        // Fills all length bytes or throws EOFException if the file ends first.
        raf.readFully(buf)
        return buf
    }

    override fun close() = raf.close()
}
