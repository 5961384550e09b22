package app.jalmetra.events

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
}
