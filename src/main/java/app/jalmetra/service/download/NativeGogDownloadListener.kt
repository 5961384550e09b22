/*
 * Receives a native GOG download's callbacks, which the download service bridges to its caller's
 * listener, passing file paths on only when not verifying.
 */
package app.jalmetra.service.download

/** Callback for native GOG download progress. */
interface NativeGogDownloadListener {
    fun onLog(message: String)
    fun onProgress(bytesDone: Long, bytesTotal: Long, filesDone: Int, filesTotal: Int, path: String, bytesPerSecond: Long, verifying: Boolean)
    /**
     * Optional; does nothing unless overridden.
     */
    fun onBytes(bytesWritten: Long) {}
    fun onComplete(success: Boolean, cancelled: Boolean, verificationOk: Boolean, message: String, bytesDownloaded: Long, filesWritten: Int)
    fun onVerifying(path: String, done: Int, total: Int) {}
}
