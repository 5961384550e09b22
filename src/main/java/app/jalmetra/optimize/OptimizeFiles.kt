package app.jalmetra.optimize

import app.jalmetra.ui.screen.support.WineRegistryText
import com.caltania.container.Container
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Shared plumbing for the tuning code: sha256, atomic writes, paths, the anticheat list and the
 * registry-text codecs.
 */
object OptimizeFiles {
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Writes to a temp file beside the target, then moves it over the target (atomically when
     *  supported). */
    fun atomicWrite(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        // The temp file sits in the target's own directory, so the move stays on one filesystem.
        val tmp = File(target.parentFile, ".${target.name}.gnopt.tmp")
        try {
            tmp.writeBytes(bytes)
            try {
                Files.move(
                    tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only removes
            // leftovers from a failed write or move.
            tmp.delete()
        }
    }

    fun userHive(container: Container): File = File(container.rootDir, ".wine/user.reg")
    fun drirc(container: Container): File = File(container.rootDir, ".drirc")

    /** user.reg is read and written as ISO-8859-1. */
    fun readHive(file: File): String = file.readText(Charsets.ISO_8859_1)

    fun writeHive(file: File, text: String) =
        atomicWrite(file, text.toByteArray(Charsets.ISO_8859_1))

    /** Null when the file is absent or can't be parsed. */
    fun anticheat(container: Container): List<String>? {
        val file = File(container.rootDir, "file_detection.json")
        if (!file.isFile) return null
        return runCatching {
            JSONObject(file.readText()).optJSONArray("anticheat").strings()
        }.getOrNull()
    }

    private fun parseInteger(data: String): Long =
        data.trim().let {
            if (it.startsWith("0x", ignoreCase = true)) {
                // Parsing through ULong accepts the full 64 bits, so "0xffffffffffffffff" becomes
                // -1.
                it.substring(2).toULong(16).toLong()
            } else {
                it.toLong()
            }
        }

    /** Encode a typed value into the canonical stored registry text; malformed input throws. */
    fun encodeRegistryValue(type: String, data: String): String = when (type) {
        "sz" -> WineRegistryText.encodeValue("string", data)
        "dword" -> {
            val v = parseInteger(data)
            // Accepts signed ints and unsigned values up to 0xffffffff. Both spellings of the same
            // bits store alike.
            require(v in Int.MIN_VALUE..0xffffffffL) { "dword out of range" }
            // Masking to 32 bits means -1 is stored as "ffffffff".
            val hex = java.lang.Long.toHexString(v and 0xffffffffL)
            WineRegistryText.encodeValue("dword", hex)
        }
        "qword" -> WineRegistryText.encodeValue("qword", java.lang.Long.toHexString(parseInteger(data)))
        "binary_f64le" -> {
            // The double's little-endian bytes, stored as binary_dword.
            val bits = data.trim().toDouble().toRawBits()
            // Bytes go least significant first, so 1.0 (bits 0x3ff0000000000000) becomes
            // "000000000000f03f".
            val hex = (0 until 8).joinToString("") { "%02x".format((bits ushr (8 * it)) and 0xffL) }
            WineRegistryText.encodeValue("binary_dword", hex)
        }
        else -> throw IllegalArgumentException("unsupported registry type $type")
    }

    /** What the canonical stored text reads as. Null when the value doesn't have the type's shape. */
    fun decodeRegistryValue(type: String, raw: String): String? {
        val canon = WineRegistryText.canonical(raw)
        // The return inside map leaves hexBytes with null as soon as any byte is not hex.
        fun hexBytes(prefix: String): List<Int>? {
            if (!canon.startsWith(prefix)) return null
            return canon.substring(prefix.length).split(',')
                .filter { it.isNotEmpty() }
                .map { it.toIntOrNull(16) ?: return null }
        }
        return when (type) {
            "sz" -> canon.removePrefix("sz:").takeIf { canon.startsWith("sz:") }
            "dword" -> canon.takeIf { it.startsWith("dword:") }?.substring(6)?.toLongOrNull()?.toString()
            "qword" -> hexBytes("hex(b):")?.takeIf { it.size == 8 }
                ?.let { bs -> java.lang.Long.toUnsignedString(bs.foldIndexed(0L) { i, acc, b -> acc or (b.toLong() shl (8 * i)) }) }
            "binary_f64le" -> hexBytes("hex(4):")?.takeIf { it.size == 8 }
                ?.let { bs -> Double.fromBits(bs.foldIndexed(0L) { i, acc, b -> acc or (b.toLong() shl (8 * i)) }).toString() }
            else -> null
        }
    }
}
