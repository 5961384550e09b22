package app.jalmetra.data

import android.content.Context

/**
 * The text of a by-language map (`{"en": "...", "de": "..."}`) for [context]'s language, else the
 * English one, else any; null when the map is empty.
 */
fun Map<String, String>.forLocale(context: Context): String? {
    val language = context.resources.configuration.locales[0].language
    return this[language] ?: this["en"] ?: values.firstOrNull()
}
