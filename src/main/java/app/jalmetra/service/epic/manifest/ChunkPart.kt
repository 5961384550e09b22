/*
 * Holds a chunk GUID with an offset, size and fileOffset, and compares and hashes parts by GUID
 * contents and offset only.
 */
package app.jalmetra.service.epic.manifest

class ChunkPart(
    val guid: IntArray,
    val offset: Long,
    val size: Long,
    val fileOffset: Long,
) {
    val guidStr: String by lazy {
        // Each int becomes eight lowercase hex digits, so [1, 255] gives "00000001-000000ff".
        guid.joinToString("-") { String.format("%08x", it) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as ChunkPart
        // size and fileOffset are ignored here, matching hashCode.
        return guid.contentEquals(other.guid) && offset == other.offset
    }

    override fun hashCode(): Int = guid.contentHashCode() * 31 + offset.hashCode()

    override fun toString(): String =
        "ChunkPart(guid=${guid.contentToString()}, offset=$offset, size=$size, fileOffset=$fileOffset)"
}
