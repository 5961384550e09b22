@file:JvmName("SupportFilesRequestKt")

package app.jalmetra.api

import org.json.JSONObject

// Maintainer cards arrive as untrusted JSON. These helpers coerce only primitives
// (String / Number / Boolean) and drop objects, arrays and null.

/** Defensive string coercion for untrusted card JSON. Returns null for objects/arrays/null/missing. */
fun JSONObject.cardText(name: String): String? =
    if (has(name) && !isNull(name)) when (val v = opt(name)) {
        is String -> v
        is Number, is Boolean -> v.toString()
        else -> null
    } else null

/** Trim + length-bound an untrusted display string; collapses blank to null. */
fun cardClean(value: String?, maxLen: Int): String? =
    value?.trim()?.take(maxLen)?.takeIf(String::isNotEmpty)
