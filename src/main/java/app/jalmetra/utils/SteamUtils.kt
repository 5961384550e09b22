package app.jalmetra.utils

import java.util.Locale

/** Helpers for Steam's values as the app shows them. */
object SteamUtils {
    /** A playtime of [minutes] as shown: "45 min" under an hour, else hours with one decimal ("12.5 h"). */
    fun formatPlayTime(minutes: Int): String =
        if (minutes < 60) "$minutes min" else String.format(Locale.getDefault(), "%.1f h", minutes / 60f)
}
