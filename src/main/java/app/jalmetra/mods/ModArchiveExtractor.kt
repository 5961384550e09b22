package app.jalmetra.mods

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.compressors.CompressorStreamFactory

/** Unpacks mod archives (zip, 7z, tar with or without compression) and lists unpacked mods. */
internal object ModArchiveExtractor {
    /** Every folder and file under an extracted mod, with paths relative to it. */
    suspend fun listExtractedEntries(dir: File): List<ModArchiveEntry> = withContext(Dispatchers.IO) {
        dir.walkTopDown().filter { it != dir }.map {
            ModArchiveEntry(it.relativeTo(dir).invariantSeparatorsPath, it.isDirectory, if (it.isFile) it.length() else 0L)
        }.sortedBy { it.path.lowercase() }.toList()
    }

    /** Unpacks [archive] into [into]; an entry whose path would leave [into] is refused. */
    fun extract(archive: File, into: File, onProgress: (ModImportProgress) -> Unit, checkCanceled: () -> Unit) {
        into.mkdirs()
        val total = archive.length()
        var written = 0L
        fun store(name: String, directory: Boolean, input: InputStream) {
            checkCanceled()
            val target = ModTargetResolver.resolveWithin(into, name) ?: throw UnsupportedModArchiveException("Unsafe path in the archive: $name")
            if (directory) {
                target.mkdirs()
                return
            }
            target.parentFile?.mkdirs()
            written += target.outputStream().use { input.copyTo(it) }
            onProgress(ModImportProgress("Unpacking", written, total, null))
        }
        if (isSevenZip(archive)) {
            SevenZFile.builder().setFile(archive).get().use { sevenZ ->
                while (true) {
                    val entry = sevenZ.nextEntry ?: break
                    store(entry.name, entry.isDirectory, sevenZ.getInputStream(entry))
                }
            }
            return
        }
        BufferedInputStream(archive.inputStream()).use { raw ->
            openArchive(raw).use { stream ->
                var entry: ArchiveEntry? = stream.nextEntry
                if (entry == null) throw UnsupportedModArchiveException("The archive is empty")
                while (entry != null) {
                    if (stream.canReadEntryData(entry)) store(entry.name, entry.isDirectory, stream)
                    entry = stream.nextEntry
                }
            }
        }
    }

    private fun openArchive(raw: BufferedInputStream): ArchiveInputStream<*> = try {
        ArchiveStreamFactory().createArchiveInputStream(raw)
    } catch (_: Exception) {
        // Compressed tarballs: unwrap the compression, then read the tar inside.
        try {
            val decompressed = BufferedInputStream(CompressorStreamFactory().createCompressorInputStream(raw))
            ArchiveStreamFactory().createArchiveInputStream(decompressed)
        } catch (e: Exception) {
            throw UnsupportedModArchiveException("Unsupported archive format").apply { initCause(e) }
        }
    }

    private fun isSevenZip(file: File): Boolean = try {
        val header = ByteArray(6)
        file.inputStream().use { it.read(header) } == 6 && SevenZFile.matches(header, 6)
    } catch (_: IOException) {
        false
    }
}
