package app.jalmetra.theme.sound

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * A sound pack's `pack.json`: its name and credits, whether it is a music pack, the Steam sound
 * names it maps to its own files ([mappings]) and the Steam sound names it silences ([ignore]).
 */
data class SoundPackManifest(
    val name: String,
    val author: String? = null,
    val version: String? = null,
    val description: String? = null,
    val music: Boolean = false,
    val mappings: Map<String, List<String>> = emptyMap(),
    val ignore: Set<String> = emptySet(),
) {
    companion object {
        const val FILE = "pack.json"

        /**
         * Reads `pack.json` from [dir]. Throws [IOException] when the file is missing or is not
         * a JSON object, so a broken pack folder can be skipped. A missing name falls back to the
         * folder name.
         */
        fun load(dir: File): SoundPackManifest {
            val file = File(dir, FILE)
            if (!file.isFile) throw IOException("No $FILE in ${dir.name}")
            val root = runCatching { Json.parseToJsonElement(file.readText()) }.getOrNull() as? JsonObject
                ?: throw IOException("$FILE in ${dir.name} is not a JSON object")
            // A mapping value may be one file name or a list of them (random variants).
            val mappings = (root["mappings"] as? JsonObject)?.mapValues { (_, value) ->
                when (value) {
                    is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    is JsonPrimitive -> listOfNotNull(value.contentOrNull)
                    else -> emptyList()
                }
            }.orEmpty()
            val ignore = (root["ignore"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.toSet()
                .orEmpty()
            return SoundPackManifest(
                name = root.string("name")?.takeIf { it.isNotBlank() } ?: dir.name,
                author = root.string("author"),
                version = root.string("version"),
                description = root.string("description"),
                music = (root["music"] as? JsonPrimitive)?.booleanOrNull ?: false,
                mappings = mappings,
                ignore = ignore,
            )
        }

        private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
