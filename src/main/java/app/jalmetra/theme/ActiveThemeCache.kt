/*
 * Saves a decoded theme and its enabled count as one JSON document stamped with a format number
 * and a caller-supplied key, and loads it back only when both match. write sends encode's output
 * to a sibling .tmp file that is then renamed over the target. read caps the file size and passes
 * the text to decode. Read failures give null rather than throwing.
 */
package app.jalmetra.theme

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Self-validating startup cache for the last decoded active theme. The hot path stays to one JSON
 * read at most: font/background/layout file existence is checked, but asset payloads are not
 * hashed.
 */
object ActiveThemeCache {
    data class Saved(val spec: ThemeSpec, val enabledCount: Int)

    /**
     * This is 1,048,576 bytes; read returns null for any larger file.
     */
    private const val MAX_CACHE = 1 shl 20

    /** Round-trips the spec through the cache's JSON form. */
    fun normalize(spec: ThemeSpec): ThemeSpec =
        ThemeSpecJson.decode(ThemeSpecJson.encode(spec, true), transmission = true) ?: ThemeSpec.EMPTY

    /**
     * The key is stored verbatim so that decode can reject an entry written under a different key.
     */
    fun encode(saved: Saved, key: String): String = JsonObject(linkedMapOf<String, JsonElement>(
        "format" to JsonPrimitive(1),
        "key" to JsonPrimitive(key),
        "enabled" to JsonPrimitive(saved.enabledCount),
        "spec" to ThemeSpecJson.encode(saved.spec, true),
    )).toString()

    fun decode(text: String, key: String): Saved? {
        val root = try { Json.parseToJsonElement(text) as? JsonObject } catch (_: Exception) { null } ?: return null
        // format must be the number 1, and key must be a JSON string equal to the argument; a
        // quoted "1" fails because int skips string primitives.
        if (root.int("format") != 1 || (root["key"] as? JsonPrimitive)?.takeIf { it.isString }?.content != key) return null
        val enabled = root.int("enabled")?.takeIf { it >= 0 } ?: return null
        val specObject = root["spec"] as? JsonObject ?: return null
        // An undecodable spec becomes ThemeSpec.EMPTY rather than rejecting the entry.
        val spec = ThemeSpecJson.decode(specObject, transmission = true) ?: ThemeSpec.EMPTY
        // If any referenced path is not an existing regular file, the whole entry is invalid.
        spec.fontFile?.let { path -> if (!File(path).isFile) return null }
        spec.backgroundImage?.let { path -> if (!File(path).isFile) return null }
        spec.layout?.files?.forEach { path -> if (!File(path).isFile) return null }
        return Saved(spec, enabled)
    }

    fun read(file: File, key: String): Saved? = try {
        // The length is checked before readText, so an oversized file is never loaded.
        if (!file.isFile || file.length() > MAX_CACHE) null else decode(file.readText(), key)
    } catch (_: IOException) { null }

    @Throws(IOException::class)
    fun write(file: File, saved: Saved, key: String) {
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(encode(saved, key))
        // If the rename fails, the temp file is deleted so it does not linger beside the target.
        if (!temp.renameTo(file)) {
            temp.delete()
            throw IOException("Cannot replace ${file.name}")
        }
    }

    /**
     * Gives null for missing, non-primitive, quoted or non-integer values, e.g. 1.5.
     */
    private fun JsonObject.int(name: String): Int? =
        (get(name) as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
}
