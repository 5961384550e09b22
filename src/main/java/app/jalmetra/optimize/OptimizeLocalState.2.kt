package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * The step a settings rung (`cfg.` id) refers to: the object's `step` field when present,
 * otherwise the number after a trailing `.s` in the rung id.
 */
private val SETTINGS_STEP = Regex("\\.s(\\d+)$")

/**
 * Ids without the "cfg." prefix never have a settings step, even when the object carries a `step`
 * field.
 */
internal fun settingsStep(rungId: String, json: JSONObject?): Int? {
    if (!rungId.startsWith("cfg.")) return null
    // An explicit `step` field wins over the `.s` suffix, so "cfg.x.s2" with step 5 gives 5.
    json?.optIntOrNull("step")?.let { return it }
    return SETTINGS_STEP.find(rungId)?.groupValues?.get(1)?.toIntOrNull()
}

/**
 * Stable JSON text: object keys are sorted at every level, so the order fields arrive in
 * doesn't change the output.
 */
internal fun canonicalJson(o: Any?): String = when (o) {
    // A Kotlin null and the JSON null both print as null, so they produce the same text.
    null, JSONObject.NULL -> "null"
    is JSONObject -> o.keys().asSequence().sorted().joinToString(",", "{", "}") { k ->
        JSONObject.quote(k) + ":" + canonicalJson(o.opt(k))
    }
    is JSONArray -> (0 until o.length()).joinToString(",", "[", "]") { canonicalJson(o.opt(it)) }
    is String -> JSONObject.quote(o)
    else -> o.toString()
}
