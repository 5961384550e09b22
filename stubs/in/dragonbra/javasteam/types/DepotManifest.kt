// Stands in for JavaSteam's DepotManifest, which the published 1.2.0 lacks: a depot's file list,
// read from and written to the plain text form that the Steam stand-in's content server serves
// ("depot <id>", "manifest <gid>", then one "file <flags> <size> <sha1> <path>" line a file).
package `in`.dragonbra.javasteam.types

import `in`.dragonbra.javasteam.enums.EDepotFileFlag

import java.io.File
import java.util.EnumSet

/** The files of one depot at one manifest ([manifestGID]). */
class DepotManifest(
    val depotID: Int,
    val manifestGID: Long,
    val files: List<FileData>,
) {
    /** One file: its path in the depot, its flags, its size and its SHA-1. */
    class FileData(
        val fileName: String,
        val flags: EnumSet<EDepotFileFlag>,
        val totalSize: Long,
        val fileHash: ByteArray,
    )

    /** The bytes of all files together. */
    val totalUncompressedSize: Long get() = files.sumOf { it.totalSize }

    fun saveToFile(path: String) {
        File(path).writeText(serialize())
    }

    fun serialize(): String = buildString {
        append("depot $depotID\nmanifest $manifestGID\n")
        for (file in files) {
            append("file ${EDepotFileFlag.code(file.flags)} ${file.totalSize} ${file.fileHash.toHex()} ${file.fileName}\n")
        }
    }

    companion object {
        /** Reads the text form; throws [IllegalArgumentException] on a line it does not know. */
        fun deserialize(data: ByteArray): DepotManifest {
            var depot = 0
            var manifest = 0L
            val files = ArrayList<FileData>()
            for (line in data.toString(Charsets.UTF_8).lineSequence().filter { it.isNotBlank() }) {
                val parts = line.split(' ', limit = 5)
                when (parts[0]) {
                    "depot" -> depot = parts[1].toInt()
                    "manifest" -> manifest = parts[1].toLong()
                    "file" -> files.add(
                        FileData(parts[4], EDepotFileFlag.from(parts[1].toInt()), parts[2].toLong(), parts[3].hexToBytes()),
                    )
                    else -> throw IllegalArgumentException("not a depot manifest line: $line")
                }
            }
            return DepotManifest(depot, manifest, files)
        }

        fun loadFromFile(path: String): DepotManifest? = File(path).takeIf { it.isFile }?.let { deserialize(it.readBytes()) }

        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

        private fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
