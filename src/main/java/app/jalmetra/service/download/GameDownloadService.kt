package app.jalmetra.service.download

import app.jalmetra.data.DepotInfo
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.SteamApp
import app.jalmetra.service.SteamService
import app.jalmetra.utils.CdnRankingUtils
import app.jalmetra.utils.DepotManifestFiles

import `in`.dragonbra.javasteam.enums.EDepotFileFlag
import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.types.DepotManifest

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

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

    /** Writes [file] to [target] unless it is already there with the listed hash; false when no server gave it. */
    private fun downloadFile(prep: DepotPrep, file: DepotManifest.FileData, target: File, info: DownloadInfo): Boolean {
        if (file.flags.contains(EDepotFileFlag.Directory)) return target.mkdirs() || target.isDirectory
        if (target.isFile && target.length() == file.totalSize && sha1(target.readBytes()).contentEquals(file.fileHash)) return true
        val sha = file.fileHash.joinToString("") { "%02x".format(it) }
        for (server in prep.servers) {
            val bytes = runCatching { get("$server/depot/${prep.depotId}/chunk/$sha") }.getOrNull() ?: continue
            if (!sha1(bytes).contentEquals(file.fileHash)) continue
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

    private const val USER_AGENT = "Valve/Steam HTTP Client 1.0"
}
