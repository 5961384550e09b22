package app.jalmetra.utils

/**
 * The runtime capture: the recorder that runs beside a game in the Wine guest while its code
 * maps are recorded and writes the managed-method records (the `.gnm` files beside FEX's code
 * maps). Its own code is no game's, so the code caches leave it out.
 */
object RuntimeCapture {
    /** The recorder's program file in the guest. */
    private const val RECORDER = "jalmetra-recorder.exe"

    /** Whether the Windows image at [path] is the recorder itself. */
    fun isRecorder(path: String): Boolean = FexCodeCaches.imageName(path).equals(RECORDER, ignoreCase = true)
}
