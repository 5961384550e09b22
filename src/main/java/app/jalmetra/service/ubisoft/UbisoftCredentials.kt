package app.jalmetra.service.ubisoft

import java.time.Instant
import kotlin.math.max
import org.json.JSONObject

/**
 * A Ubisoft Connect session: the ticket, the account it belongs to, and when it stops working.
 */
data class UbisoftCredentials(
    val ticket: String,
    val sessionId: String,
    val expiresAt: Long,
    val userId: String,
    val profileId: String,
    val nameOnPlatform: String,
    val email: String = "",
    val country: String = "",
    val rememberMeTicket: String = "",
) {
    /**
     * Stored keys are snake_case, while the session answer uses camelCase. fromJson reads exactly
     * these keys back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("ticket", ticket)
        .put("session_id", sessionId)
        .put("expires_at", expiresAt)
        .put("user_id", userId)
        .put("profile_id", profileId)
        .put("name_on_platform", nameOnPlatform)
        .put("email", email)
        .put("country", country)
        .put("remember_me_ticket", rememberMeTicket)

    companion object {
        // ticket and expires_at must be present, or getString and getLong throw. Every other field
        // reads as empty when absent.
        fun fromJson(json: JSONObject): UbisoftCredentials = UbisoftCredentials(
            ticket = json.getString("ticket"),
            sessionId = json.optString("session_id"),
            expiresAt = json.getLong("expires_at"),
            userId = json.optString("user_id"),
            profileId = json.optString("profile_id"),
            nameOnPlatform = json.optString("name_on_platform"),
            email = json.optString("email"),
            country = json.optString("country"),
            rememberMeTicket = json.optString("remember_me_ticket"),
        )

        /**
         * Builds credentials from a session answer, merged with what is already known.
         *
         * Fields the answer leaves empty borrow the [fallback]'s values, or stay empty without a
         * fallback; email and country always come from the fallback. A missing ticket is an error.
         */
        fun fromSessionResponse(
            json: JSONObject,
            now: Long,
            fallback: UbisoftCredentials?,
        ): UbisoftCredentials {
            // A missing or empty answer field keeps the current value. Any non-empty value from
            // the answer replaces it.
            fun field(name: String, current: String?): String {
                val fresh = json.optString(name)
                return fresh.ifEmpty { current.orEmpty() }
            }
            val ticket = json.optString("ticket")
            // Throws IllegalArgumentException before anything is built, so no credentials exist
            // without a ticket.
            require(ticket.isNotEmpty()) { "the session answer carries no ticket" }
            return UbisoftCredentials(
                ticket = ticket,
                sessionId = field("sessionId", fallback?.sessionId),
                expiresAt = expiresAt(now, json.optString("expiration"), json.optString("serverTime")),
                userId = field("userId", fallback?.userId),
                profileId = field("profileId", fallback?.profileId),
                nameOnPlatform = field("nameOnPlatform", fallback?.nameOnPlatform),
                email = fallback?.email.orEmpty(),
                country = fallback?.country.orEmpty(),
                rememberMeTicket = field("rememberMeTicket", fallback?.rememberMeTicket),
            )
        }

        /**
         * When a session stops being valid: the remaining lifetime advertised by the server,
         * anchored at our clock; the server's expiration as is when it sends no server time; or an
         * hour from now when it sends no expiration.
         */
        internal fun expiresAt(now: Long, expiration: String?, serverTime: String?): Long {
            // The server's lifetime is re-anchored on the local clock. For example, expiration one
            // hour after serverTime gives now + 3,600,000 ms, whatever the device clock skew.
            val end = parseTime(expiration) ?: return now + 3_600_000L
            val server = parseTime(serverTime) ?: return end
            // An expiration earlier than the server time clamps to zero, so the session counts as
            // expired at now.
            return now + max(end - server, 0L)
        }

        private fun parseTime(value: String?): Long? {
            // Blank and unparsable (non ISO-8601 instant) values both read as absent, which
            // selects the fallbacks in expiresAt.
            if (value.isNullOrBlank()) return null
            return try {
                Instant.parse(value).toEpochMilli()
            } catch (e: Throwable) {
                null
            }
        }
    }
}
