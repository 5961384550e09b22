package app.jalmetra.shadercache

import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Inflater
import org.json.JSONObject

/**
 * Reads the dxvk and vkd3d layer versions that fossil files record as the
 * Vulkan engine name and version in their application info.
 */
internal object RecordedLayers {
    /**
     * Twelve bytes of magic; the rest of the 16-byte file header is not checked.
     */
    private val MAGIC = byteArrayOf(0x81.toByte()) + "FOSSILIZEDB".toByteArray()
    private val APP_INFO_TAG = "0".repeat(24) // 96-bit recording tag 0

    /**
     * The recorded dxvk and vkd3d layer versions formatted as cache layer labels
     * (null if a family wasn't recorded). Takes the first version seen per
     * family across all files. Never throws; best-effort.
     */
    fun read(files: List<File>): Pair<String?, String?> {
        var dxvk: String? = null
        var vkd3d: String? = null
        for (file in files) {
            try {
                forEachAppInfo(file) { appInfo ->
                    val engine = appInfo.optJSONObject("applicationInfo") ?: return@forEachAppInfo
                    val family = engine.optString("engineName")
                    val version = engine.optLong("engineVersion", -1L)
                        .takeIf { it >= 0 }
                        ?.let(::vulkanVersion)
                        ?: return@forEachAppInfo
                    // The first match per family wins, so later records and files never overwrite
                    // a label.
                    when {
                        family.equals("DXVK", ignoreCase = true) -> if (dxvk == null) dxvk = "dxvk-$version"
                        family.startsWith("vkd3d", ignoreCase = true) -> if (vkd3d == null) vkd3d = "vkd3d-$version"
                    }
                }
            } catch (_: Throwable) {
                // Keep scanning; a failure here only loses a label.
            }
            // Stop opening files once both families have a label.
            if (dxvk != null && vkd3d != null) break
        }
        return dxvk to vkd3d
    }

    /**
     * Decodes a Vulkan packed version (major bits 22-28, minor 12-21, patch 0-11); bits above 28
     * are dropped. Example: (2 shl 22) + (3 shl 12) + 1 = 8400897 gives "2.3.1".
     */
    internal fun vulkanVersion(packed: Long): String =
        "${(packed ushr 22) and 0x7f}.${(packed ushr 12) and 0x3ff}.${packed and 0xfff}"

    /** Walks blob records, calling [onAppInfo] with each recorded application info. */
    private fun forEachAppInfo(file: File, onAppInfo: (JSONObject) -> Unit) {
        RandomAccessFile(file, "r").use { raf ->
            val size = raf.length()
            if (size < 16) return
            val magic = ByteArray(MAGIC.size)
            raf.readFully(magic)
            if (!magic.contentEquals(MAGIC)) return

            var offset = 16L
            val header = ByteArray(56)
            // Each record is a 56-byte header (24-char tag, little-endian blob size at 40,
            // compression at 44, uncompressed size at 52) followed by its blob.
            while (offset + 56 <= size) {
                raf.seek(offset)
                raf.readFully(header)
                val tag = String(header, 0, 24, Charsets.US_ASCII)
                val blobSize = header.uint32(40)
                val compression = header.uint32(44).toInt()
                val uncompressedSize = header.uint32(52)
                val blobOffset = offset + 56 + blobSize
                // A record claiming more bytes than the file holds ends the scan of this file.
                if (blobOffset > size) return
                // Advancing before the filter lets skipped records and the continue below still
                // move on.
                offset = blobOffset
                // Only tag 0 is the application info this scan cares about;
                // skip everything else without reading the blob.
                if (tag == APP_INFO_TAG && blobSize <= 64 * 1024 && uncompressedSize <= 64 * 1024) {
                    // After the header read, the file pointer already sits at the blob.
                    val raw = ByteArray(blobSize.toInt())
                    raf.readFully(raw)
                    val text = when (compression) {
                        1 -> raw
                        // Compression 1 is stored as is and 2 is zlib deflate, which Inflater
                        // expects by default. Any other value skips the record.
                        2 -> inflate(raw, uncompressedSize.toInt())
                        else -> null
                    } ?: continue
                    // Per-record isolation: one malformed record does not abort the scan.
                    runCatching { JSONObject(String(text)) }
                        .onSuccess(onAppInfo)
                }
            }
        }
    }

    private fun inflate(raw: ByteArray, expectedSize: Int): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(raw)
            val out = ByteArray(expectedSize)
            // Output shorter than the recorded uncompressed size counts as corrupt.
            if (inflater.inflate(out) == expectedSize) out else null
        } catch (_: Exception) {
            null
        } finally {
            inflater.end()
        }
    }

    private fun ByteArray.uint32(pos: Int): Long =
        (this[pos].toLong() and 0xFF) or
            ((this[pos + 1].toLong() and 0xFF) shl 8) or
            ((this[pos + 2].toLong() and 0xFF) shl 16) or
            ((this[pos + 3].toLong() and 0xFF) shl 24)
}
