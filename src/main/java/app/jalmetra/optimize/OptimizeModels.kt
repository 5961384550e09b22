package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

// --- Safe-parse helpers ---

fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/**
 * Numbers are truncated toward zero (2.9 gives 2), and numeric strings such as "12" are accepted,
 * but a string like "1.5" gives null.
 */
fun JSONObject.optIntOrNull(key: String): Int? {
    if (!has(key) || isNull(key)) return null
    return (opt(key) as? Number)?.toInt() ?: optString(key).toIntOrNull()
}

fun JSONObject.optLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    return (opt(key) as? Number)?.toLong() ?: optString(key).toLongOrNull()
}

/**
 * NaN and infinities give null, whether they arrive as numbers or as strings.
 */
fun JSONObject.optDoubleOrNull(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    val value = (opt(key) as? Number)?.toDouble() ?: optString(key).toDoubleOrNull()
    return value?.takeIf { it.isFinite() }
}

/**
 * Only real booleans and exactly "true" or "false" count; 1, 0 and "TRUE" give null.
 */
fun JSONObject.optBooleanOrNull(key: String): Boolean? {
    val raw = if (has(key)) opt(key) else null
    return when (raw) { is Boolean -> raw; is String -> raw.toBooleanStrictOrNull(); else -> null }
}

/**
 * Entries that aren't objects are dropped, so positions in the result don't line up with the
 * array.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/** Non-numeric, negative or non-finite entries become null rather than failing the whole array. */
fun JSONArray?.works(): List<Double?> =
    if (this == null) {
        emptyList()
    } else {
        (0 until length()).map { opt(it).let { v -> (v as? Number)?.toDouble()?.takeIf { d -> d >= 0 && d.isFinite() } } }
    }

/**
 * A JSON null entry comes through as "null"; only empty strings are dropped.
 */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotEmpty() } }

/** Non-numeric entries count as zero and negative counts are clamped to zero. */
fun JSONArray?.counts(): List<Int> =
    if (this == null) emptyList() else (0 until length()).map { (opt(it) as? Number)?.toInt()?.coerceAtLeast(0) ?: 0 }

/**
 * Unlike counts(), non-numeric entries are dropped, so indices shift; numbers are truncated toward
 * zero.
 */
fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { (opt(it) as? Number)?.toInt() }

// The ladder's JSON `null` is a real step, so we can't reuse the string-array reader (optString
// returns "null" for it).
fun ladderOf(o: JSONObject): List<String?>? {
    val a = o.optJSONArray("ladder") ?: return null
    // Non-null entries keep their JSON text, so 2 becomes "2" and 1.5 becomes "1.5".
    return (0 until a.length()).map { i -> if (a.isNull(i)) null else a.opt(i).toString() }
}

/** The entitlement's trial-games limit, or 3 when there is none or it isn't positive. */
fun Entitlement?.limitOrDefault(): Int =
    this?.trialGamesLimit?.takeIf { it > 0 } ?: 3

/**
 * Picks between two recorded entitlements. One recorded before the account change is ignored;
 * of the remaining ones, the later one wins.
 */
internal fun orAppWide(a: Entitlement?, aEpoch: Long, b: Entitlement?, bEpoch: Long, account: Long): Entitlement? {
    // An entitlement recorded before the account change counts as absent.
    val ai = a?.takeUnless { predatesAccountChange(aEpoch, account) }
    val bi = b?.takeUnless { predatesAccountChange(bEpoch, account) }
    if (ai == null) return bi
    if (bi == null) return ai
    // On equal epochs `a` is kept.
    return if (bEpoch > aEpoch) bi else ai   // strictly newer wins
}

/** True when an account change is known (`account > 0`) and `epochMillis` is before it. */
fun predatesAccountChange(epochMillis: Long, account: Long): Boolean =
    account > 0L && epochMillis < account
