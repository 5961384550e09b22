package app.jalmetra.ui.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * What a game's page and dialogs show of it, whatever its store: its app id, name, developer and
 * release date (epoch seconds, 0 when unknown).
 */
data class GameDisplayInfo(
    val gameId: Int,
    val name: String,
    val developer: String = "",
    val releaseDate: Long = 0L,
)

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
