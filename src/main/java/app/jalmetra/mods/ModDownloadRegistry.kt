package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** How far an import is: its step ("Downloading", "Copying", "Unpacking"), bytes, and fraction when known. */
data class ModImportProgress(
    val status: String,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val progress: Float?,
)

/** The user canceled the import. */
class ModImportCanceledException(message: String) : IOException(message)

/** An import that is running now. */
data class ModDownload(
    val installId: String,
    val appId: String,
    val modName: String,
    val progress: ModImportProgress? = null,
)

/** The imports running in this process, one per install id, and the cancels asked of them. */
object ModDownloadRegistry {
    private val downloads = MutableStateFlow<Map<String, ModDownload>>(emptyMap())
    private val cancelRequested = ConcurrentHashMap.newKeySet<String>()

    fun observeDownloads(): StateFlow<Map<String, ModDownload>> = downloads.asStateFlow()

    fun get(installId: String): ModDownload? = downloads.value[installId]

    /** Claims [installId]; a cancel asked before the start ends it here. */
    @Synchronized
    fun tryStart(installId: String, appId: String, modName: String): ModImportStartResult = when {
        cancelRequested.remove(installId) -> ModImportStartResult.CANCELED_BEFORE_START
        installId in downloads.value -> ModImportStartResult.ALREADY_ACTIVE
        else -> {
            downloads.update { it + (installId to ModDownload(installId, appId, modName)) }
            ModImportStartResult.STARTED
        }
    }

    fun updateProgress(installId: String, progress: ModImportProgress) {
        downloads.update { current -> current[installId]?.let { current + (installId to it.copy(progress = progress)) } ?: current }
    }

    fun cancel(installId: String) {
        cancelRequested.add(installId)
    }

    fun isCancelRequested(installId: String): Boolean = installId in cancelRequested

    @Synchronized
    fun finish(installId: String) {
        downloads.update { it - installId }
        cancelRequested.remove(installId)
    }
}

/**
 * The import bookkeeping kept in an install's metadata: the byte count of a completed download or
 * copy, the install the import replaces (so a failure can put it back), and the last error.
 */
object NexusImportState {
    private const val COMPLETE_BYTES = "downloadCompleteBytes"
    private const val PREVIOUS = "previousInstall"
    private const val ERROR = "error"

    private fun metadata(install: ModInstall?): JSONObject =
        runCatching { JSONObject(install?.metadataJson.orEmpty()) }.getOrElse { JSONObject() }

    fun hasCompletedDownload(install: ModInstall?, length: Long): Boolean =
        length > 0 && metadata(install).optLong(COMPLETE_BYTES, -1) == length

    /** [base] metadata with the [previous] install recorded in it. */
    fun importMetadata(base: String, previous: ModInstall?): String {
        val json = runCatching { JSONObject(base) }.getOrElse { JSONObject() }
        if (previous != null) {
            json.put(
                PREVIOUS,
                JSONObject()
                    .put("status", previous.status).put("enabled", previous.enabled)
                    .put("archivePath", previous.archivePath).put("extractedPath", previous.extractedPath)
                    .put("sizeBytes", previous.sizeBytes).put("archiveSha256", previous.archiveSha256)
                    .put("modName", previous.modName).put("version", previous.version)
                    .put("fileName", previous.fileName).put("metadataJson", previous.metadataJson),
            )
        }
        return json.toString()
    }

    fun markDownloadComplete(install: ModInstall, bytes: Long): ModInstall =
        install.copy(metadataJson = metadata(install).put(COMPLETE_BYTES, bytes).toString())

    /**
     * The row an import leaves when it ends with [status]: the install it replaced, put back, or
     * else [install] marked with the status; either way with [message] (and [detail]) as its error.
     */
    fun terminalInstall(install: ModInstall, detail: String, status: ModInstallStatus, message: String, previous: ModInstall?): ModInstall {
        val error = listOf(message, detail).filter { it.isNotBlank() }.joinToString(": ")
        val saved = metadata(install).optJSONObject(PREVIOUS)
        if (previous != null && saved != null) {
            return previous.copy(
                status = saved.optString("status", previous.status),
                enabled = saved.optBoolean("enabled", previous.enabled),
                metadataJson = metadata(previous).put(ERROR, error).toString(),
                updatedAt = System.currentTimeMillis(),
            )
        }
        return install.copy(
            status = status.name,
            metadataJson = metadata(install).put(ERROR, error).toString(),
            updatedAt = System.currentTimeMillis(),
        )
    }

    /** The last error recorded for [install], or "". */
    fun lastError(install: ModInstall): String = metadata(install).optString(ERROR)

    fun userMessage(error: Exception, fallback: String): String =
        error.message?.takeIf { it.isNotBlank() && error is IOException } ?: fallback
}
