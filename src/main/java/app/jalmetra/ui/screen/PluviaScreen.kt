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
    /** The downloads of every store. */
    data object Downloads : PluviaScreen("downloads")
    /** A running game: the X server screen of the game with the app id in the route. */
    data object XServer : PluviaScreen("xserver/{appId}") {
        fun route(appId: String): String = "xserver/${android.net.Uri.encode(appId)}"
    }

    /** A running game of the webview runtime: the WebView screen of the game with the app id in the route. */
    data object WebView : PluviaScreen("webview/{appId}") {
        fun route(appId: String): String = "webview/${android.net.Uri.encode(appId)}"
    }

    /** The support chat, opened after a debug report was submitted. */
    data object Support : PluviaScreen("support")

    /** The settings screen, opened from the library's menu. */
    data object Settings : PluviaScreen("settings")
}
