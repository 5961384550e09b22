@file:JvmName("ConfigFormatsKt")

package app.jalmetra.optimize

import java.util.regex.Pattern

/**
 * Compiles [pattern] with Unicode character classes, falling back to the plain
 * pattern when that flag is rejected.
 */
internal fun unicodeRegex(pattern: String): Regex = (
    try {
        // PatternSyntaxException is an IllegalArgumentException, so a malformed pattern also
        // throws again on the retry.
        Pattern.compile(pattern, Pattern.UNICODE_CHARACTER_CLASS)
    } catch (_: IllegalArgumentException) {
        Pattern.compile(pattern)
    }
).toRegex()
