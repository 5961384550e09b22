package app.jalmetra.ui.enums

/** Whether the app's connection to Steam stands, as the sign-in screen shows it. */
enum class ConnectionState {
    CONNECTED,
    DISCONNECTED,
}
