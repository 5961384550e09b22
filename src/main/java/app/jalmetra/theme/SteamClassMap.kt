/*
 * Maps Steam class names to readable names and builds such maps from JSON. readable tries the
 * explicit map first, then rules based on name shape. fromJson loads a flat object of strings.
 * reduceStableJson derives the map from a list of alias names per class and keeps only names that
 * SteamClassRoles treats as relevant.
 */
package app.jalmetra.theme

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class SteamClassMap(val names: Map<String, String> = emptyMap()) {

    enum class How { GLOBAL, MAPPED, REGEX, OPAQUE_UNMAPPED }

    /**
     * Order matters: short names without '_' return GLOBAL before any regex runs,
     * 'menu_Root_Ab12x' gives 'menu_Root' via REGEX, and 'menu_Root_' gives 'menu_Root' as GLOBAL.
     */
    fun readable(cls: String): Pair<String, How> {
        names[cls]?.let { return it to How.MAPPED }
        if (!cls.contains('_') && cls.length < 17) return cls to How.GLOBAL
        HASHED.matchEntire(cls)?.let {
            return "${it.groupValues[1]}_${it.groupValues[2]}" to How.REGEX
        }
        if (cls.endsWith("_") && READABLE.matches(cls.dropLast(1))) {
            return cls.dropLast(1) to How.GLOBAL
        }
        if (isOpaque(cls)) return cls to How.OPAQUE_UNMAPPED
        return cls to How.GLOBAL
    }

    fun toJson(): String = buildJsonObject {
        names.forEach { (k, v) -> put(k, v) }
    }.toString()

    companion object {
        val EMPTY = SteamClassMap()

        private val HASHED = Regex("^([a-z0-9]+)_([A-Za-z0-9_-]+?)_([A-Za-z0-9_-]{5})$")
        private val OPAQUE = Regex("^_?[A-Za-z0-9_-]{17,26}$")
        private val READABLE = Regex("^([a-z0-9]+)_([A-Za-z0-9_-]+)$")
        private val DIGIT = Regex("\\d")

        // A name is opaque when it has 17 to 26 class-name characters with an optional leading
        // '_', holds at least one digit and lacks the HASHED shape.
        fun isOpaque(name: String): Boolean =
            OPAQUE.matches(name) && DIGIT.containsMatchIn(name) && !HASHED.matches(name)

        fun fromJson(text: String): SteamClassMap {
            // Non-object JSON yields EMPTY, null or non-primitive values are skipped, and
            // malformed text throws from the parser.
            val obj = Json.parseToJsonElement(text) as? JsonObject ?: return EMPTY
            val out = HashMap<String, String>(obj.size * 2)
            for ((k, v) in obj) {
                (v as? JsonPrimitive)?.contentOrNull?.let { out[k] = it }
            }
            return SteamClassMap(out)
        }

        fun reduceStableJson(text: String): SteamClassMap {
            val obj = Json.parseToJsonElement(text) as? JsonObject ?: return EMPTY
            val data = HashMap<String, List<String>>(obj.size * 2)
            for ((k, v) in obj) {
                data[k] = (v as? JsonArray)?.mapNotNull {
                    (it as? JsonPrimitive)?.contentOrNull
                } ?: continue
            }

            val pinned = HashMap<String, String>()
            val canon = HashMap<String, String>()
            for ((cls, list) in data) {
                // Pins the first readable alias whose 5-character suffixed form is also listed,
                // such as 'menu_Root' beside 'menu_Root_a1B2c'. canon then maps the key's prefix
                // to 'menu', and the first prefix seen wins.
                val hit = list.firstOrNull { s ->
                    READABLE.matches(s) && !s.endsWith("_") &&
                        list.any { it.startsWith("${s}_") && it.length == s.length + 6 }
                } ?: continue
                pinned[cls] = hit
                canon.putIfAbsent(cls.substringBefore('_'), hit.substringBefore('_'))
            }

            // Counts how many class lists contain each short alias without '_', once per list.
            val altFreq = HashMap<String, Int>()
            data.values.forEach { list ->
                list.toSet().forEach { s ->
                    if (!s.contains('_') && s.length < 17) {
                        altFreq[s] = (altFreq[s] ?: 0) + 1
                    }
                }
            }

            val out = HashMap<String, String>()
            for ((cls, list) in data) {
                // A class with no pinned alias borrows a canonical prefix: key 'abc_Item', with
                // canon mapping 'abc' to 'menu', becomes 'menu_Item'.
                val rsn = pinned[cls]
                    ?: canon[cls.substringBefore('_')]
                        ?.takeIf { cls.contains('_') }
                        ?.let { "${it}_${cls.substringAfter('_')}" }
                    ?: continue
                if (SteamClassRoles.roleOf(rsn) == null && !SteamClassRoles.isExtraInteresting(rsn)) continue
                for (a in list) {
                    // Skips trailing-underscore readable forms, which readable already strips, and
                    // short global names shared by several lists. putIfAbsent keeps the first
                    // class that claims an alias.
                    if (a.endsWith("_") && READABLE.matches(a.dropLast(1))) continue
                    if (!a.contains('_') && a.length < 17) {
                        if (altFreq[a] != 1) continue
                    }
                    out.putIfAbsent(a, rsn)
                }
            }
            return SteamClassMap(out)
        }
    }
}
