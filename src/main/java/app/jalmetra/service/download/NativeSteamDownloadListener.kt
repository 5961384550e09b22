package app.jalmetra.service.download

/**
 * Callbacks used by the native Steam depot downloader to report progress and
 * to request data it needs while downloading.
 */
interface NativeSteamDownloadListener {
    /** Aggregate download progress. */
    fun onProgress(
        appId: Int,
        bytesDownloaded: Long,
        bytesUncompressed: Long,
        bufferedBytes: Int,
        totalBytesCompressed: Int,
        finished: Boolean,
    )

    /** The download finished, successfully or not. */
    fun onComplete(
        success: Boolean,
        message: String?,
        downloadedBytes: Long,
        elapsedSeconds: Int,
        fileCount: Int,
    )

    /** Returns a fresh manifest request code for [manifestId]. */
    fun refreshManifestRequestCode(appId: Int, manifestId: Long): Long

    /** A downloaded file at [path] is being verified. */
    fun onVerifying(path: String, current: Int, total: Int) {}

    /** Token for an authenticated CDN host, or null for none. */
    fun getCdnAuthToken(appId: Int, host: String): String? = null
}
