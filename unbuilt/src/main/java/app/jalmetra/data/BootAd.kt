package app.jalmetra.data

import android.content.Context

/**
 * Resolve this item's localized title from its own [BootAdItem.title]
 * map. Falls back to empty string when no translation is found.
 */
fun BootAdItem.localizedTitle(context: Context): String =
    title.forLocale(context).orEmpty()

/**
 * Same fallback as localizedTitle: a failed lookup yields an empty string, so callers never
 * receive null.
 */
fun BootAdItem.localizedBody(context: Context): String =
    body.forLocale(context).orEmpty()

fun BootQuizQuestion.localizedPrompt(context: Context): String =
    prompt.forLocale(context).orEmpty()

/**
 * Win and lose bodies also fall back to an empty string, so the result screen may show blank text.
 */
fun BootQuizQuestion.localizedWinBody(context: Context): String =
    winBody.forLocale(context).orEmpty()

fun BootQuizQuestion.localizedLoseBody(context: Context): String =
    loseBody.forLocale(context).orEmpty()

/**
 * Returns true when this question can be drawn and played — i.e. it has
 * between 2 and 4 options, a [BootQuizQuestion.correctIndex] that points
 * at an existing option, and either a non-empty prompt or a non-empty
 * [BootQuizQuestion.code].
 */
fun BootQuizQuestion.isPlayable(): Boolean =
    options.size in 2..4 &&
        correctIndex in options.indices &&
        (prompt.isNotEmpty() || code.isNotEmpty())
