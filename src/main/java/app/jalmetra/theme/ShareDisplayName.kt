/*
 * Reads and writes a trimmed shareDisplayName string in a JSON state map. read gives an empty
 * string for a missing, null or non-string value, and write removes the key when the trimmed name
 * is empty.
 */
package app.jalmetra.theme

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ShareDisplayName {
    fun normalize(name: String): String = name.trim()

    fun read(json: JsonObject?): String =
        (json?.get("shareDisplayName") as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.let(::normalize)
            .orEmpty()

    fun write(state: MutableMap<String, JsonElement>, name: String) {
        val normalized = normalize(name)
        if (normalized.isEmpty()) {
            state.remove("shareDisplayName")
        } else {
            state["shareDisplayName"] = JsonPrimitive(normalized)
        }
    }
}
