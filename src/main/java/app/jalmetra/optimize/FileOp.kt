/*
 * Turns one JSON object into a set or delete operation on a key within a section, returning null
 * when it can't form a valid operation.
 */
package app.jalmetra.optimize

import org.json.JSONObject

data class FileOp(
    val op: String, val section: String, val key: String, val value: String?,
    val ladder: List<String?>? = null, val lowerIs: String? = null, val onlyExisting: Boolean = false,
    val down: Int? = null,
    val create: Boolean = false,
    val default: String? = null,
) {
    val isDelete get() = op == "delete"
    companion object {
        fun fromJson(o: JSONObject): FileOp? {
            val op = o.optString("op")
            val key = o.optStringOrNull("key") ?: return null
            if (op != "set" && op != "delete") return null
            // A present, non-null value that yields no string here becomes the empty string rather
            // than null.
            val value = o.optStringOrNull("value") ?: if (o.has("value") && !o.isNull("value")) "" else null
            if (op == "set" && value == null) return null
            // A missing section becomes empty, and a delete op always drops its value.
            return FileOp(
                op, o.optStringOrNull("section") ?: "", key, if (op == "set") value else null,
                ladderOf(o), o.optStringOrNull("lower_is"), o.optBoolean("only_existing", false),
                o.optIntOrNull("down"), o.optBoolean("create", false),
                if (o.has("default") && !o.isNull("default")) o.opt("default").toString() else null)
        }
    }
}
