package app.jalmetra.ui.screen

/**
 * The routes of the main navigation host; the app opens on [Home].
 */
sealed class PluviaScreen(val route: String) {
    /** The home screen. */
    data object Home : PluviaScreen("home")

    /** A game's page, by its app id ("STEAM_440"). */
    data object LibraryApp : PluviaScreen("library_app/{appId}") {
        fun route(appId: String): String = "library_app/$appId"
    }

    /** The support chat, opened after a debug report was submitted. */
    data object Support : PluviaScreen("support")

    /** The settings screen, opened from the library's menu. */
    data object Settings : PluviaScreen("settings")
}
