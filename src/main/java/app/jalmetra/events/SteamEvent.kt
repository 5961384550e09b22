package app.jalmetra.events

import app.jalmetra.enums.LoginResult

/**
 * Events about the connection to Steam.
 */
sealed class SteamEvent : Event {
    /** The client connected to Steam. */
    data object Connected : SteamEvent()

    /** The connection to Steam ended. */
    data object Disconnected : SteamEvent()

    /** Steam ended the session from its side (e.g. the account signed in elsewhere). */
    data object RemotelyDisconnected : SteamEvent()

    /** A sign-in of [username] began. */
    data class LogonStarted(val username: String?) : SteamEvent()

    /**
     * A sign-in step ended: [result] tells whether it succeeded, failed ([message] gives Steam's
     * reason, e.g. "InvalidPassword") or waits for a Steam Guard code or approval.
     */
    data class LogonEnded(val username: String?, val result: LoginResult, val message: String? = null) : SteamEvent()

    /** A QR sign-in has (new) data for its QR code: [challengeUrl]. */
    data class QrChallengeReceived(val challengeUrl: String) : SteamEvent()

    /** A QR sign-in ended, approved or not. */
    data class QrAuthEnded(val success: Boolean, val message: String? = null) : SteamEvent()

    /** The account [username] signed out. */
    data class LoggedOut(val username: String?) : SteamEvent()
}
