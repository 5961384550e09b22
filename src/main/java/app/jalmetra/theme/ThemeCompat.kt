/*
 * Reads the compatibility table from assets once and keeps it in a shared volatile field. parse
 * turns the JSON into per-theme tiers and a set of normalized incompatible targets. Any read or
 * parse failure gives an empty table instead of an error.
 */
package app.jalmetra.theme

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Loads theme_compat.json from the app's assets and caches the parsed table.
 */
object ThemeCompat {
    @Volatile
    private var cached: ThemeCompatTable? = null

    suspend fun load(context: Context): ThemeCompatTable {
        // Two first calls running at once may both read and parse the asset, and the last one to
        // finish sets the cache.
        cached?.let { return it }
        return withContext(Dispatchers.IO) {
            val text = runCatching {
                context.assets.open("theme_compat.json").bufferedReader().use { it.readText() }
            }.getOrNull()
            // A missing asset also caches an empty table, so later calls never retry the read.
            val table = text?.let(::parse) ?: ThemeCompatTable()
            cached = table
            table
        }
    }

    fun parse(json: String): ThemeCompatTable {
        val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject
            ?: return ThemeCompatTable()
        // A theme entry is dropped if its value is not a string or is any string other than
        // verified or incompatible.
        val themes = (root["themes"] as? JsonObject)?.mapNotNull { (id, value) ->
            val tier = when ((value as? JsonPrimitive)?.contentOrNull) {
                "verified" -> ThemeCompatStatus.VERIFIED
                "incompatible" -> ThemeCompatStatus.INCOMPATIBLE
                else -> null
            } ?: return@mapNotNull null
            id to tier
        }?.toMap().orEmpty()
        // Targets are trimmed and lowercased the same way statusOf normalizes them, so " GTK "
        // becomes gtk, and blank entries are removed.
        val targets = (root["incompatibleTargets"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
        return ThemeCompatTable(themes, targets)
    }
}
