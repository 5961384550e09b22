// Stands in for the native Epic chunk engine (a JNI library that is not part of this project): it
// reports every run as not started, so the Epic downloads run through the app's own Kotlin pipeline.
package app.jalmetra.service.download

import java.util.concurrent.atomic.AtomicBoolean

/** The native Epic engine's entry point; this stand-in starts nothing. */
object NativeEpicDownload {
    /** The callbacks a native Epic run reports through. */
    interface Listener {
        fun onPlan(chunksTotal: Int, withinBudget: Long, chunksDir: String)
        fun onVerifying(path: String, done: Int, total: Int)
        fun onProgress(taskBytesDone: Long, taskBytesTotal: Long, chunksDone: Int, chunksTotal: Int)
        fun onAssemblyProgress(writeSeq: Long)
        fun onComplete(success: Boolean, error: String, bytes: Long)
        fun onLog(message: String)
    }

    /** How a run ended; [started] false means the engine did not take the work. */
    data class Result(val started: Boolean, val cancelled: Boolean, val success: Boolean, val error: String)

    @Suppress("UNUSED_PARAMETER")
    fun download(
        manifest: ByteArray,
        installDir: String,
        cdnUrls: Array<String>,
        fileIndices: IntArray,
        maxChunks: Int,
        maxBytes: Long,
        maxDownloads: Int,
        maxDecompress: Int,
        cancel: AtomicBoolean,
        listener: Listener,
    ): Result = Result(started = false, cancelled = false, success = false, error = "native engine not available")
}
