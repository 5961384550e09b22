package app.jalmetra.service.ubisoft

import org.json.JSONArray

/**
 * The web session's credentials, read out of a stored JSON array.
 *
 * The first entry with both a ticket and a session id supplies the credentials; the remember-me ticket is the first
 * non-empty one of any entry. Entries that are not objects are skipped rather than failing the whole parse.
 */
data class UbisoftWebLogin(
    val ticket: String,
    val sessionId: String,
    val rememberMeTicket: String,
    val userId: String,
    val nameOnPlatform: String,
) {
    companion object {
        fun fromStorage(storage: String): UbisoftWebLogin? {
            // Unparsable storage, or no object entries, yields null.
            val entries = runCatching { JSONArray(storage) }.getOrNull()
                ?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }
                ?: return null
            val primary = entries.firstOrNull { it.optString("ticket").isNotEmpty() && it.optString("sessionId").isNotEmpty() }
                ?: return null
            // The remember-me ticket may come from a different entry than the ticket and session
            // id.
            val rememberMe = entries.map { it.optString("rememberMeTicket") }.firstOrNull(String::isNotEmpty).orEmpty()
            return UbisoftWebLogin(
                ticket = primary.optString("ticket"),
                sessionId = primary.optString("sessionId"),
                rememberMeTicket = rememberMe,
                userId = primary.optString("userId").ifEmpty { primary.optString("profileId") },
                nameOnPlatform = primary.optString("nameOnPlatform"),
            )
        }
    }
}
