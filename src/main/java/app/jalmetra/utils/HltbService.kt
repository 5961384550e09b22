package app.jalmetra.utils

import okhttp3.MediaType.Companion.toMediaType

internal val JSON_MEDIA_TYPE = "application/json".toMediaType()

/** Shared key normalization for the persistent HowLongToBeat caches. */
internal fun normalizedKey(name: String): String =
    name.lowercase().replace(NON_ALPHANUMERIC, " ").replace(WHITESPACE, " ").trim()

/**
 * Each non-letter, non-digit becomes a space, so "Half-Life: Alyx" keys as "half life alyx".
 */
private val NON_ALPHANUMERIC = Regex("[^\\p{L}\\p{N}]")
private val WHITESPACE = Regex("\\s+")
