package app.jalmetra.ui.component

import java.util.Locale

/**
 * The FPS limit stored in a container extra as a number of frames per second, or null when it
 * is missing, not a whole number, or not above zero.
 */
fun parsePositiveFpsLimit(value: String?): Int? = value?.trim()?.toIntOrNull()?.takeIf { it > 0 }

/** A boolean container extra ("true"/"false", "1"/"0"), or null when missing or anything else. */
fun parseBooleanExtra(value: String?): Boolean? =
    when (value?.trim()?.lowercase(Locale.ROOT)) {
        "true", "1" -> true
        "false", "0" -> false
        else -> null
    }
