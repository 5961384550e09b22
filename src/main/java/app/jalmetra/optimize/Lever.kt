package app.jalmetra.optimize

import org.json.JSONObject

/**
 * A lever parsed from one JSON object. Anything that does not parse becomes Unknown, never a
 * partial lever of a known type.
 */
sealed class Lever {
    abstract val type: String

    /**
     * Parses one decoded lever object. Parses the payload per lever type and returns a typed lever. An
     * unknown `lever_type`, a missing payload, or a type whose fields don't parse yields [Unknown].
     */
    companion object {
        /**
         * Option names are 1 to 64 letters, digits or underscores, anchored at both ends.
         */
        private val DRIRC_OPTION = Regex("^[A-Za-z0-9_]{1,64}$")
        /**
         * Matches any C0 control character or DEL, so tabs and newlines are rejected too.
         */
        private val CONTROL = Regex("[\\x00-\\x1f\\x7f]")

        // At most max characters and no control characters.
        private fun plainText(s: String, max: Int): Boolean = s.length <= max && !CONTROL.containsMatchIn(s)

        fun parse(o: JSONObject): Lever {
            val type = o.optString("lever_type")
            val p = o.optJSONObject("payload") ?: return Unknown(type)
            return when (type) {
                "drirc" -> {
                    val options = p.optJSONObject("options") ?: return Unknown(type)
                    // Returning from inside this lambda exits parse itself, so one bad option name
                    // or value rejects the whole lever.
                    val pairs = options.keys().asSequence().toList().map { k ->
                        if (!DRIRC_OPTION.matches(k) || options.isNull(k)) return Unknown(type)
                        // isNull is checked first because optString would turn a JSON null into
                        // the text "null". Non-string values come back in their string form.
                        val v = options.optString(k)
                        if (!plainText(v, 256)) return Unknown(type)
                        k to v
                    }
                    // An options object with no keys gives nothing to apply, so it is Unknown.
                    if (pairs.isEmpty()) return Unknown(type)
                    val executable = p.optStringOrNull("executable")
                    // The executable is a bare file name: no path separators.
                    if (executable != null && (!plainText(executable, 128) || '/' in executable || '\\' in executable)) {
                        return Unknown(type)
                    }
                    Drirc(pairs, executable)
                }
                "power_cap" -> {
                    val steps = p.optJSONObject("steps") ?: return Unknown(type)
                    // A null result from parseSteps rejects the lever.
                    val parsed = app.jalmetra.powercontrol.PowerCap.parseSteps(steps) ?: return Unknown(type)
                    PowerCap(parsed)
                }
                "registry" -> {
                    val key = p.optStringOrNull("key") ?: return Unknown(type)
                    val valuesArr = p.optJSONArray("values").objects()
                    val values = valuesArr.mapNotNull { v ->
                        // A delete subspec carries no type/data; forcing them would reject every delete row.
                        if (!v.has("name") || v.isNull("name")) return@mapNotNull null  // REQUIRED: a nameless/null-name row is malformed
                        val name = v.optString("name")
                        val delete = v.optBoolean("delete", false)
                        val valueType = v.optStringOrNull("type")
                        // Absent or JSON-null data reads as null rather than the text "null".
                        val data = if (v.has("data") && !v.isNull("data")) v.optString("data") else null
                        // Only a delete row may omit type and data.
                        if (!delete && (valueType == null || data == null)) return@mapNotNull null
                        RegistryValue(name, valueType, data, delete, ladderOf(v), v.optStringOrNull("lower_is"), v.optIntOrNull("down"))
                    }
                    // Any malformed value row fails the whole lever rather than applying a partial set.
                    if (values.isEmpty() || values.size != valuesArr.size) Unknown(type)
                    else Registry(p.optString("hive", "HKCU"), key, values)
                }
                "engine_file" -> {
                    val path = p.optStringOrNull("path") ?: return Unknown(type)
                    val opsArr = p.optJSONArray("ops").objects()
                    val ops = opsArr.mapNotNull { FileOp.fromJson(it) }
                    // Any malformed op fails the whole lever rather than applying a partial op list.
                    if (ops.isEmpty() || ops.size != opsArr.size) Unknown(type)
                    else EngineFile(
                        path = path,
                        format = p.optString("format"),
                        encoding = p.optStringOrNull("encoding") ?: "default",
                        createIfMissing = p.optBoolean("create_if_missing", false),
                        ops = ops,
                        readOnly = p.optBoolean("read_only", false),
                        pathAlternatives = p.optJSONArray("path_alternatives").strings().filter { it.isNotBlank() },
                        pickNewest = p.optString("pick") == "newest",
                    )
                }
                "container" -> {
                    val setArr = p.optJSONArray("set").objects()
                    val pairs = setArr.mapNotNull { c ->
                        val k = c.optStringOrNull("key") ?: return@mapNotNull null      // REQUIRED: a missing key is malformed
                        // A non-string value is stored in its string form.
                        if (!c.has("value") || c.isNull("value")) return@mapNotNull null  // REQUIRED: an absent or null value is malformed
                        k to c.optString("value")
                    }
                    // Any malformed entry fails the whole lever rather than applying a partial set.
                    if (pairs.isEmpty() || pairs.size != setArr.size) Unknown(type) else ContainerSet(pairs)
                }
                else -> Unknown(type)
            }
        }
    }

    /** Driconf options as key/value pairs plus an optional "executable" scope. */
    data class Drirc(val options: List<Pair<String, String>>, val executable: String?) : Lever() {
        override val type = "drirc"
    }

    /** Power cap steps. */
    data class PowerCap(val steps: Map<String, Int>) : Lever() {
        override val type = "power_cap"
    }

    /** Typed Wine-registry writes. */
    data class Registry(val hive: String, val key: String, val values: List<RegistryValue>) : Lever() {
        override val type = "registry"
    }

    /**
     * Config file op list. [encoding] is read from the "encoding" field; [pathAlternatives]/[pickNewest]
     * widen the path resolution beyond the recorded [path].
     */
    data class EngineFile(
        val path: String,
        val format: String,
        val encoding: String,
        val createIfMissing: Boolean,
        val ops: List<FileOp>,
        val readOnly: Boolean,
        val pathAlternatives: List<String>,
        val pickNewest: Boolean,
    ) : Lever() {
        override val type = "engine_file"

        /** Primary path first, then alternatives in declared order. */
        val candidates: List<String> get() = buildList {
            // Duplicates between path and the alternatives are kept.
            add(path)
            addAll(pathAlternatives)
        }
    }

    /** Container key/value settings. */
    data class ContainerSet(val set: List<Pair<String, String>>) : Lever() {
        override val type = "container"
    }

    /** A lever_type this build doesn't know, or a malformed/empty payload. */
    data class Unknown(override val type: String) : Lever()
}
