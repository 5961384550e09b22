// Stands in for the native GOG chunk engine (a JNI library that is not part of this project): it
// is never available, so the GOG downloads run through the app's own Kotlin pipeline.
package app.jalmetra.service.download

/** The native GOG engine's entry points; this stand-in starts nothing. */
object NativeGogDownload {
    /** The callbacks a native GOG run reports through. */
    interface Listener {
        fun onBytes(totalBytes: Long)
        fun onFileWritten(path: String)
        fun onFinished(success: Boolean, cancelled: Boolean, linkExpiry: Boolean, error: String)
    }

    fun isAvailable(): Boolean = false

    /** Starts a run and returns its handle; 0 means it did not start. */
    @Suppress("UNUSED_PARAMETER")
    fun start(
        generation: Int,
        depotJson: Array<String>,
        urls: Array<String>,
        installDir: String,
        skipPaths: Array<String>,
        maxDownloads: Int,
        maxDecompress: Int,
        isBaseProduct: Boolean,
        tag: String,
        listener: NativeGogDownloadListener,
    ): Long = 0L

    @Suppress("UNUSED_PARAMETER")
    fun cancel(handle: Long) {}

    @Suppress("UNUSED_PARAMETER")
    fun release(handle: Long) {}
}
