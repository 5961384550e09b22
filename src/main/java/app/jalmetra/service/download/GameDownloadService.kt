package app.jalmetra.service.download

import android.content.Context

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.DepotInfo
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.SteamApp
import app.jalmetra.enums.Marker
import app.jalmetra.events.AndroidEvent
import app.jalmetra.service.SteamService
import app.jalmetra.service.epic.EpicDownloadManager
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.CdnRankingUtils
import app.jalmetra.utils.DepotManifestFiles
import app.jalmetra.utils.MarkerUtils

import `in`.dragonbra.javasteam.enums.EDepotFileFlag
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.types.DepotManifest

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * Picks the request code from the answers collected so far: the first non-null, non-zero
 * code; `0L` when every answer returned zero; otherwise `null`.
 */
fun pickManifestRequestCode(answers: List<Pair<Int, Long?>>): Long? {
    // Earlier answers were all null or zero, so any usable code found here comes from the newest
    // answer.
    answers.firstOrNull { it.second != null && it.second != 0L }?.let { return it.second }
    // Without isNotEmpty, all() is true on an empty list and would give 0L.
    return if (answers.isNotEmpty() && answers.all { it.second == 0L }) 0L else null
}

/**
 * Walk manifest-ID candidates in preference order, returning the FIRST that
 * yields a usable (non-null, non-zero) request code together with the candidate
 * it came from. When no candidate yields one, returns the code picked from all
 * answers with `from = null`.
 */
suspend fun firstManifestRequestCode(
    tries: List<Int>,
    requestCodeFor: suspend (Int) -> Long?,
): ManifestRequestCode {
    val answers = ArrayList<Pair<Int, Long?>>()
    for (t in tries) {
        answers.add(t to requestCodeFor(t))
        val code = pickManifestRequestCode(answers)
        // from is t only because the checked code must come from t's answer.
        if (code != null && code != 0L) return ManifestRequestCode(code = code, from = t)
    }
    // Empty tries give null; 0L only when every try answered zero.
    return ManifestRequestCode(code = pickManifestRequestCode(answers), from = null)
}

/** What a depot download does: a fresh install, an update over installed files, or a check of them. */
enum class SteamDownloadMode { INSTALL, UPDATE, VERIFY }

/** One depot ready to download: its manifest and the content servers' base URLs, fastest first. */
class DepotPrep(val depotId: Int, val manifest: DepotManifest, val servers: List<String>)

/** How a Steam download ended: the depots that could not be had. */
class SteamDownloadState(val unavailableDepotIds: List<Int>)

/**
 * Downloads Steam apps' depots into their install folders: each depot's manifest from a content
 * server, then every file it lists that is not yet on disk as listed, verified by its SHA-1.
 *
 * It is also the download queue of every store: one download runs at a time, the others wait their
 * turn ([DownloadStatus.QUEUED]), can be paused and resumed, and stay listed once finished until
 * they are cleared. Each entry restarts its store's download through [QueuedDownload.start], which
 * returns the live [DownloadInfo]; the store reports the end with [unregisterDownload] (done) or
 * [removeDownload] (failed).
 */
object GameDownloadService {
    class DownloadFailedException(message: String) : Exception(message)

    private val http = OkHttpClient()

    /** Downloads the Steam tool [appId] (its public depots) into [installDir], reporting 0..1 to [onProgress]. */
    suspend fun downloadSteamTool(appId: Int, installDir: String, onProgress: (Float) -> Unit) = coroutineScope {
        downloadSteamToolBody(appId, onProgress, installDir, this)
    }

    /** [appId]'s product info as Steam sends it now; stored in the Steam tables when [store]. */
    suspend fun fetchAppInfoLive(apps: SteamApps, appId: Int, store: Boolean): SteamApp? {
        val service = SteamService.instance ?: return null
        val info = service.productInfo(apps, listOf(PICSRequest(appId)), emptyList()).first.firstOrNull() ?: return null
        return SteamService.toSteamApp(info, null).also { if (store) service.appDao.insertAll(listOf(it)) }
    }

    /**
     * Fetches the manifest that [depotInfo] lists for [branch] and the content servers to download
     * it from; null when the depot has nothing on that branch, or when [mode] is an update and the
     * installed manifest ([installedGids]) is already that one.
     */
    suspend fun resolveDepotForDownload(
        apps: SteamApps,
        content: SteamContent,
        appId: Int,
        depotId: Int,
        depotInfo: DepotInfo,
        branch: String?,
        branchPassword: String?,
        mode: SteamDownloadMode,
        installedGids: Map<Int, ULong>,
        scope: CoroutineScope,
    ): DepotPrep? {
        val gid = depotInfo.manifests[branch ?: "public"]?.gid ?: return null
        if (mode == SteamDownloadMode.UPDATE && installedGids[depotId] == gid.toULong()) return null
        val servers = CdnRankingUtils.rankBaseUrlsByHeadProbe(
            content.getServersForSteamPipe().map { "${if (it.httpsSupport == "mandatory") "https" else "http"}://${it.vhost.ifEmpty { it.host }}" },
            http,
            USER_AGENT,
        )
        // A refused code is asked for again once, as content servers also refuse stale ones.
        for (attempt in 1..2) {
            val code = content.getManifestRequestCode(depotId, appId, gid, branch, branchPassword)
            for (server in servers) {
                val bytes = runCatching { get("$server/depot/$depotId/manifest/$gid/5/$code") }.getOrNull() ?: continue
                return DepotPrep(depotId, DepotManifest.deserialize(bytes), servers)
            }
        }
        throw DownloadFailedException("no content server gave manifest $gid of depot $depotId")
    }

    /**
     * Downloads [depots] of [appId] on [branch] into [installPath]. Each depot's progress is job
     * [depotWeight] of [downloadInfo]; its manifest is kept beside the files
     * ([DepotManifestFiles]). Depots whose manifest or files cannot be had are reported.
     */
    suspend fun downloadSteamApp(
        appId: Int,
        depots: Map<Int, DepotInfo>,
        branch: String,
        branchPassword: String?,
        installPath: String,
        mode: SteamDownloadMode,
        installedGids: Map<Int, ULong>,
        depotWeight: Map<Int, Int>,
        downloadInfo: DownloadInfo,
        maxDownloads: Int,
        maxDecompress: Int,
        scope: CoroutineScope,
    ): SteamDownloadState = withContext(Dispatchers.IO) {
        val client = SteamService.instance?.steamClient ?: throw DownloadFailedException("Steam client not available")
        val apps = client.getHandler(SteamApps::class.java)
        val content = client.getHandler(SteamContent::class.java)
        val preps = resolveAllDepots(depots, apps, content, appId, branch, branchPassword, mode, installedGids, scope)
        downloadInfo.totalExpectedBytes = preps.filterNotNull().sumOf { it.manifest.totalUncompressedSize }
        val unavailable = ArrayList<Int>()
        val permits = Semaphore(maxDownloads.coerceAtLeast(1))
        depots.keys.sorted().zip(preps).forEach { (depotId, prep) ->
            val job = depotWeight.getValue(depotId)
            if (prep == null) {
                downloadInfo.setProgress(1f, job)
                return@forEach
            }
            val total = prep.manifest.totalUncompressedSize.coerceAtLeast(1)
            val done = AtomicLong()
            val failed = prep.manifest.files.map { file ->
                async {
                    permits.withPermit { downloadFile(prep, file, File(installPath, file.fileName), downloadInfo) }
                        .also {
                            downloadInfo.setProgress(done.addAndGet(file.totalSize).toFloat() / total, job)
                            downloadInfo.emitProgressChange()
                        }
                }
            }.awaitAll().any { !it }
            if (failed) unavailable.add(depotId) else {
                DepotManifestFiles.manifestFile(installPath, depotId, prep.manifest.manifestGID).let { file ->
                    file.parentFile?.mkdirs()
                    prep.manifest.saveToFile(file.path)
                }
                downloadInfo.setProgress(1f, job)
            }
        }
        downloadInfo.emitProgressChange()
        SteamDownloadState(unavailable)
    }

    /**
     * Writes [file] to [target] unless it is already there with the listed hash; false when no server gave it.
     * Once [info] turns inactive (paused or cancelled), no more files are fetched or written.
     */
    private fun downloadFile(prep: DepotPrep, file: DepotManifest.FileData, target: File, info: DownloadInfo): Boolean {
        if (file.flags.contains(EDepotFileFlag.Directory)) return target.mkdirs() || target.isDirectory
        if (target.isFile && target.length() == file.totalSize && EpicDownloadManager.sha1(target).contentEquals(file.fileHash)) return true
        val sha = file.fileHash.joinToString("") { "%02x".format(it) }
        for (server in prep.servers) {
            if (!info.isActive) throw DownloadFailedException("Download stopped")
            val bytes = runCatching { get("$server/depot/${prep.depotId}/chunk/$sha") }.getOrNull() ?: continue
            if (!sha1(bytes).contentEquals(file.fileHash)) continue
            if (!info.isActive) throw DownloadFailedException("Download stopped")
            target.parentFile?.mkdirs()
            target.writeBytes(bytes)
            info.updateBytesDownloaded(bytes.size.toLong())
            return true
        }
        return false
    }

    private fun get(url: String): ByteArray =
        http.newCall(Request.Builder().url(url).header("User-Agent", USER_AGENT).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body!!.bytes()
        }

    private fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)

    enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, COMPLETED }

    /** One download of [source]'s game [gameId]. */
    class QueuedDownload(val source: GameSource, val gameId: String, internal val start: (Context) -> DownloadInfo) {
        val key: String get() = keyOf(source, gameId)

        @Volatile
        var info: DownloadInfo? = null
            internal set

        @Volatile
        var status: DownloadStatus = DownloadStatus.QUEUED
            internal set
    }

    /** What a listed download is at one moment; a new one is published at each change of status. */
    data class DownloadEntry(val key: String, val source: GameSource, val gameId: String, val status: DownloadStatus, val info: DownloadInfo?)

    private val queue = LinkedHashMap<String, QueuedDownload>()
    private val _downloads = MutableStateFlow<List<DownloadEntry>>(emptyList())

    /** The listed downloads, in the order they were added. */
    val downloads: StateFlow<List<DownloadEntry>> = _downloads.asStateFlow()

    fun keyOf(source: GameSource, gameId: String): String = "${source.name}_$gameId"

    /** Queues a download (replacing a finished or paused one of the same game) and starts it when nothing else runs. */
    fun registerDownload(context: Context, source: GameSource, gameId: String, start: (Context) -> DownloadInfo): QueuedDownload {
        val download = QueuedDownload(source, gameId, start)
        synchronized(queue) {
            queue[download.key]?.let { running ->
                if (running.status == DownloadStatus.DOWNLOADING || running.status == DownloadStatus.QUEUED) return running
            }
            queue[download.key] = download
            publish()
        }
        resumeNextDownload(context)
        return download
    }

    /** The live info of [source]'s [gameId] while it downloads, else null. */
    fun activeInfo(source: GameSource, gameId: String): DownloadInfo? =
        synchronized(queue) { queue[keyOf(source, gameId)]?.takeIf { it.status == DownloadStatus.DOWNLOADING }?.info }

    /** Stops the download and keeps it listed, to be resumed; the next one in the queue starts. */
    fun pauseDownload(context: Context, key: String) {
        synchronized(queue) {
            val download = queue[key]?.takeIf { it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED } ?: return
            download.status = DownloadStatus.PAUSED
            download.info?.setActive(false)
            publish()
        }
        resumeNextDownload(context)
    }

    /** Puts a paused download back in the queue. */
    fun resumeDownload(context: Context, key: String) {
        synchronized(queue) {
            val download = queue[key]?.takeIf { it.status == DownloadStatus.PAUSED } ?: return
            download.status = DownloadStatus.QUEUED
            publish()
        }
        resumeNextDownload(context)
    }

    /** Stops the download and drops it from the list. */
    fun cancelDownload(context: Context, key: String) {
        synchronized(queue) {
            val download = queue.remove(key) ?: return
            download.info?.setActive(false)
            publish()
        }
        resumeNextDownloadAfterRemoval(context)
    }

    /** Drops the finished downloads from the list. */
    fun clearFinished() {
        synchronized(queue) {
            queue.values.removeAll { it.status == DownloadStatus.COMPLETED }
            publish()
        }
    }

    /** The store finished [gameId]: it stays listed as done, and the next download starts. */
    fun unregisterDownload(context: Context, source: GameSource, gameId: String) {
        synchronized(queue) {
            queue[keyOf(source, gameId)]?.status = DownloadStatus.COMPLETED
            publish()
        }
        resumeNextDownload(context)
    }

    /** The store's download of [gameId] failed: it leaves the list, unless the user paused it. */
    fun removeDownload(context: Context, source: GameSource, gameId: String) {
        synchronized(queue) {
            val key = keyOf(source, gameId)
            if (queue[key]?.status == DownloadStatus.PAUSED) return
            queue.remove(key)
            publish()
        }
        resumeNextDownloadAfterRemoval(context)
    }

    /** Starts the first queued download when none runs. */
    fun resumeNextDownload(context: Context) {
        val next = synchronized(queue) {
            if (queue.values.any { it.status == DownloadStatus.DOWNLOADING }) return
            queue.values.firstOrNull { it.status == DownloadStatus.QUEUED }?.also { it.status = DownloadStatus.DOWNLOADING }
        } ?: return
        next.info = runCatching { next.start(context) }.getOrElse {
            Timber.tag("GameDownloadService").e(it, "Download of ${next.key} could not start")
            synchronized(queue) { queue.remove(next.key) }
            null
        }
        synchronized(queue) { publish() }
        if (next.info == null) resumeNextDownload(context)
    }

    /**
     * Runs [work] for [source]'s game [gameId] ([appId] on the event bus) in [scope] with a fresh
     * [DownloadInfo] of [jobCount] jobs, the in-progress marker standing in [installDir] meanwhile, and reports its
     * end: to this queue, the snackbar and the event bus. A download the user stopped ends quietly.
     */
    fun launchDownload(
        context: Context,
        scope: CoroutineScope,
        source: GameSource,
        gameId: String,
        appId: Int,
        title: String,
        installDir: File,
        jobCount: Int = 1,
        work: suspend (DownloadInfo) -> Result<Unit>,
    ): DownloadInfo {
        val info = DownloadInfo(jobCount, appId, CopyOnWriteArrayList(listOf(appId)))
        MarkerUtils.addMarker(installDir.path, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
        PluviaApp.events.emitJava(AndroidEvent.DownloadStatusChanged(appId, downloading = true))
        scope.launch {
            val result = try {
                work(info)
            } catch (e: CancellationException) {
                Result.failure(e)
            }
            val stopped = !info.isActive
            info.setActive(false)
            result.onSuccess {
                MarkerUtils.removeMarker(installDir.path, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
                MarkerUtils.addMarker(installDir.path, Marker.DOWNLOAD_COMPLETE_MARKER)
                unregisterDownload(context, source, gameId)
                SnackbarManager.show(context.getString(R.string.library_download_completed, title))
                PluviaApp.events.emitJava(AndroidEvent.LibraryInstallStatusChanged(appId, source))
            }.onFailure { error ->
                Timber.tag("GameDownloadService").w(error, "Download of $title ended")
                // A download the user stopped keeps its entry as the user left it: paused, cancelled,
                // or resumed already as a new download.
                if (!stopped) {
                    removeDownload(context, source, gameId)
                    SnackbarManager.show(context.getString(R.string.game_download_failed, title, error.message ?: error::class.java.simpleName))
                }
            }
            info.emitProgressChange()
            PluviaApp.events.emitJava(AndroidEvent.DownloadStatusChanged(appId, downloading = false))
        }
        return info
    }

    // The native engine's calls; without it they report that nothing started, and the stores
    // download through their own code.

    fun downloadGogChunks(
        generation: Int,
        depotJson: Array<String>,
        urls: Array<String>,
        installDir: String,
        skipPaths: Array<String>,
        maxDownloads: Int,
        maxDecompress: Int,
        isBaseProduct: Boolean,
        tag: String,
        listener: NativeGogDownload.Listener,
    ): Long {
        // The engine reports through its own callbacks; they are bridged to the caller's.
        val bridge = object : NativeGogDownloadListener {
            override fun onLog(message: String) {
                Timber.tag("GOG").d(message)
            }

            override fun onProgress(bytesDone: Long, bytesTotal: Long, filesDone: Int, filesTotal: Int, path: String, bytesPerSecond: Long, verifying: Boolean) {
                if (!verifying && path.isNotEmpty()) listener.onFileWritten(path)
            }

            override fun onBytes(bytesWritten: Long) = listener.onBytes(bytesWritten)

            override fun onComplete(success: Boolean, cancelled: Boolean, verificationOk: Boolean, message: String, bytesDownloaded: Long, filesWritten: Int) =
                listener.onFinished(success && verificationOk, cancelled, message.contains("expired", ignoreCase = true), message)
        }
        return NativeGogDownload.start(generation, depotJson, urls, installDir, skipPaths, maxDownloads, maxDecompress, isBaseProduct, tag, bridge)
    }

    fun cancelGogDownload(handle: Long) = NativeGogDownload.cancel(handle)

    fun releaseGogDownload(handle: Long) = NativeGogDownload.release(handle)

    fun downloadEpicChunks(
        manifest: ByteArray,
        installDir: String,
        cdnUrls: Array<String>,
        fileIndices: IntArray,
        maxChunks: Int,
        maxBytes: Long,
        maxDownloads: Int,
        maxDecompress: Int,
        cancel: AtomicBoolean,
        listener: NativeEpicDownload.Listener,
    ): NativeEpicDownload.Result =
        NativeEpicDownload.download(manifest, installDir, cdnUrls, fileIndices, maxChunks, maxBytes, maxDownloads, maxDecompress, cancel, listener)

    private fun publish() {
        _downloads.value = queue.values.map { DownloadEntry(it.key, it.source, it.gameId, it.status, it.info) }
    }

    private const val USER_AGENT = "Valve/Steam HTTP Client 1.0"
}
