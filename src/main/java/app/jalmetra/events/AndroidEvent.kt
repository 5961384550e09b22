package app.jalmetra.events

import app.jalmetra.data.GameSource

/**
 * Events that come from the Android side of the app: input handed on by the activity, the
 * booting splash, game content showing, downloads and external launch requests.
 */
sealed class AndroidEvent : Event {
    /** A key event that the activity received, handed on before the UI handles it. */
    data class KeyEvent(val event: android.view.KeyEvent) : AndroidEvent()

    /** A motion event (joystick, touch, mouse) that the activity received; null when none came with it. */
    data class MotionEvent(val event: android.view.MotionEvent?) : AndroidEvent()

    /** The booting splash can go: the game has drawn. */
    data object ClearBootingSplash : AndroidEvent()

    /** New text for the booting splash, e.g. a build progress line. */
    data class SetBootingSplashText(val text: String) : AndroidEvent()

    /** The game's own content has shown on the gamescope display (not a loader or black frames). */
    data object GamescopeGameContent : AndroidEvent()

    /** A WebView game has shown its content. */
    data object WebViewGameContent : AndroidEvent()

    /** Another app asked to launch the game with this app id. */
    data class ExternalGameLaunch(val appId: String) : AndroidEvent()

    /** A download of [appId] started or stopped. */
    data class DownloadStatusChanged(val appId: Int, val downloading: Boolean) : AndroidEvent()

    /** A game of [source] was installed or uninstalled. */
    data class LibraryInstallStatusChanged(val appId: Int, val source: GameSource) : AndroidEvent()
}
