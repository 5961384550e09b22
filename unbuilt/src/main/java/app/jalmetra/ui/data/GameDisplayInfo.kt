package app.jalmetra.ui.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Join with " • ", skipping blanks. Developer first, then year. */
fun GameDisplayInfo.developerAndYear(): String {
    val year = if (releaseDate > 0) {
        // releaseDate is in epoch seconds and Date wants milliseconds; the year follows the
        // default time zone.
        SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(releaseDate * 1000))
    } else {
        ""
    }
    return listOf(developer, year)
        .filter { it.isNotBlank() }
        .joinToString(" • ")
}
