/*
 * Scans raw save bytes for name/JSON pairs and returns them in first-found order. parse runs scan
 * over the original bytes and seven bit-shifted copies from shift8, and every pass writes into one
 * map. scan remembers the last name it saw. At each brace, jsonEnd finds a balanced end, then
 * decode and JSONObject confirm the object before it is stored under that name. Any exception
 * yields an empty map.
 */
package app.jalmetra.service.rockstar

import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max
import org.json.JSONObject

/**
 * Best-effort extractor of name/JSON pairs from an opaque save file.
 * Each non-empty JSON object is stored under the nearest preceding NUL-delimited ASCII name;
 * the data is scanned at all eight bit offsets.
 */
object RockstarCloudSaveData {
    /**
     * Files longer than this are never read and give an empty map.
     */
    private const val MAX_SAVE_DATA_BYTES = 159_696L
    private const val MAX_JSON_BYTES = 64 * 1024

    fun readMetadata(file: File): Map<String, String> =
        runCatching {
            if (!file.isFile || file.length() > MAX_SAVE_DATA_BYTES) return emptyMap()
            parse(file.readBytes())
        }.getOrDefault(emptyMap())

    internal fun parse(data: ByteArray): Map<String, String> =
        runCatching {
            val output = LinkedHashMap<String, String>()
            // Shift 0 runs first and stored names are never overwritten, so byte-aligned matches
            // win over shifted ones.
            for (shift in 0 until 8) scan(shift8(data, shift), output)
            output
        }.getOrDefault(emptyMap())

    /**
     * Each byte becomes its low bits moved up plus the next byte's high bits; with start 4, bytes
     * 0x12 0x34 give 0x23 0x40.
     */
    private fun shift8(data: ByteArray, start: Int): ByteArray =
        if (start == 0) data else ByteArray(data.size) { index ->
            (((data[index].toInt() and 0xff) shl start) or
                if (index + 1 < data.size) (data[index + 1].toInt() and 0xff) ushr (8 - start) else 0).toByte()
        }

    private fun scan(data: ByteArray, output: MutableMap<String, String>) {
        var pos = 0
        var pending: String? = null
        // Only bytes consumed by brace scans are charged against this, which caps JSON work per
        // pass.
        var budget = data.size * 8L + 64 * 1024
        while (pos < data.size && budget > 0) {
            val value = data[pos].toInt() and 0xff
            if (value == '{'.code) {
                val found = jsonEnd(data, pos)
                // A negative result encodes where scanning stopped, so -11 means 10, and max keeps
                // pos moving forward.
                val end = if (found >= 0) found else max(-found - 1, pos + 1)
                budget -= end - pos
                if (found < 0) {
                    pos = end
                    continue
                }
                val json = decode(data, pos, end)?.takeIf { runCatching { JSONObject(it).length() > 0 }.getOrDefault(false) }
                if (json != null) {
                    // A name already stored keeps its first value, but pending is still cleared so
                    // the name never attaches to a later object.
                    pending?.takeIf { name -> name !in output }?.let { name -> output[name] = json }
                    pending = null
                    pos = end
                    continue
                }
            }
            // A name starts at the beginning of the data or right after a NUL byte and must end in a NUL byte
            pos = if (isName(value) && (pos == 0 || data[pos - 1] == 0.toByte())) {
                val end = pos.also { while (pos < data.size && isName(data[pos].toInt() and 0xff)) pos++ }
                // Names that are blank, longer than 255 bytes or not followed by NUL are ignored,
                // and scanning resumes at the byte that ended them.
                if (pos < data.size && data[pos] == 0.toByte() && pos - end <= 255) String(data, end, pos - end, Charsets.US_ASCII).takeIf(String::isNotBlank)?.let { pending = it }
                pos
            } else pos + 1
        }
    }

    /**
     * Invalid UTF-8 returns null, so the brace falls through and is skipped as a single byte.
     */
    private fun decode(data: ByteArray, start: Int, end: Int): String? =
        runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, start, end - start)).toString() }.getOrNull()

    private fun isName(value: Int) = value in 'A'.code..'Z'.code || value in 'a'.code..'z'.code || value in '0'.code..'9'.code || Char(value) in " _.-()[]"

    /**
     * Returns the index just past the closing brace, or minus one minus the stop index on a
     * rejected byte or when the length limit is hit.
     */
    private fun jsonEnd(data: ByteArray, start: Int): Int {
        var depth = 0
        var inString = false
        var pos = start
        while (pos < data.size && pos - start < MAX_JSON_BYTES) {
            val value = data[pos].toInt() and 0xff
            when {
                inString && (value < 0x20 || value == 0xc0 || value == 0xc1 || value >= 0xf5) -> return -pos - 1
                !inString && (value > 0x7e || (value < 0x20 && value !in intArrayOf('\n'.code, '\r'.code, '\t'.code))) -> return -pos - 1
                // Skips the escaped byte so an escaped quote does not end the string.
                inString && value == '\\'.code -> pos++
                value == '"'.code -> inString = !inString
                !inString && value == '{'.code -> depth++
                !inString && value == '}'.code && --depth == 0 -> return pos + 1
            }
            pos++
        }
        // Running out of data and reaching the limit both report failure at the stop index.
        return -minOf(pos, data.size) - 1
    }
}
