package app.jalmetra.ui.screen.xr.windows

import timber.log.Timber

/**
 * The Windows VR (OpenXR) runtime of an immersive session, which Windows VR games in the Wine
 * guest reach. The runtime itself lives in the headset; the app only hears of the guest's end.
 */
class WindowsVrRuntimeService {
    /** The guest program stopped with [error]: the runtime's session with it is over. */
    fun onGuestProcessError(error: String) {
        Timber.w("Windows VR runtime: the guest stopped: %s", error)
    }
}
