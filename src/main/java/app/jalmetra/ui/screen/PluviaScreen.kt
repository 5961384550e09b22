package app.jalmetra.ui.screen

/**
 * The routes of the main navigation host; the app opens on [Home].
 */
sealed class PluviaScreen(val route: String) {
    /** The home screen. */
    data object Home : PluviaScreen("home")

    /** The support chat, opened after a debug report was submitted. */
    data object Support : PluviaScreen("support")

    /** The sign-in screen, opened over [Home] at the start while no account is signed in. */
    data object LoginUser : PluviaScreen("login")
}
