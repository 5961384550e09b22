package app.jalmetra.ui.screen

/**
 * The routes of the main navigation host; the app opens on [Home].
 */
sealed class PluviaScreen(val route: String) {
    /** The home screen. */
    data object Home : PluviaScreen("home")

    /** The downloads of every store. */
    data object Downloads : PluviaScreen("downloads")

    /** The support chat, opened after a debug report was submitted. */
    data object Support : PluviaScreen("support")
}
