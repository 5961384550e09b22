package app.jalmetra.service.gog

import android.content.Context

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.gog.api.DepotChunk
import app.jalmetra.service.gog.api.DepotFile
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.service.gog.api.GOGManifestParser
import app.jalmetra.utils.CdnRankingUtils
import app.jalmetra.utils.Net

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * Downloads and installs GOG games: resolves their builds through [GOGApiClient], reads their
 * manifests with [GOGManifestParser] and records the result through [GOGManager].
 */
@Singleton
class GOGDownloadManager @Inject constructor(
    internal val apiClient: GOGApiClient,
    private val manifestParser: GOGManifestParser,
    private val gogManager: GOGManager,
    @ApplicationContext internal val context: Context,
) {
    /** What the chunk workers need to renew an expired secure link: the build generation and each chunk's product. */
    class SecureLinkContext(val generation: Int, val productOfChunk: Map<String, String>) {
        internal val refreshesLeft = AtomicInteger(3)
    }

    /** How one run of the native engine ended. */
    data class NativeGogRunCompletion(val success: Boolean, val cancelled: Boolean, val linkExpiry: Boolean, val error: String)

    /** The language codes to install in: the container language's, then English. */
    private fun languageCodes(language: String): List<String> =
        (GOGConstants.containerLanguageToGogCodes(language) + GOGConstants.CONTAINER_LANGUAGE_TO_GOG_CODES.getValue("english")).distinct()

    /**
     * The game's DLCs with how each can be installed and its sizes, ordered installable first,
     * then by title; a DLC whose downloads can't be read is [GogDlcKind.UNKNOWN].
     */
    suspend fun getDlcOptions(gameId: String, language: String): Result<GogDlcOptions> = runCatching {
        val details = apiClient.getProductDetails(gameId).getOrThrow()
        val manifest = apiClient.getBuildManifest(gameId).getOrThrow()
        val codes = languageCodes(language)
        val installed = gogManager.getGameById(gameId)?.installedDlcIds.orEmpty().toSet()
        val titles = details.json.optJSONArray("expanded_dlcs")?.let { dlcs ->
            (0 until dlcs.length()).associate { dlcs.getJSONObject(it).optString("id") to dlcs.getJSONObject(it).optString("title") }
        }.orEmpty()
        val base = manifestParser.selectDepots(manifest, setOf(gameId), codes)
        val options = details.dlcIds.map { dlcId ->
            val title = titles[dlcId].orEmpty().ifEmpty { dlcId }
            val depots = manifestParser.selectDepots(manifest, setOf(dlcId), codes)
            if (depots.isNotEmpty()) {
                GogDlcOption(dlcId, title, depots.sumOf { it.compressedSize }, depots.sumOf { it.size }, dlcId in installed, true, GogDlcKind.DEPOT)
            } else {
                val resolution = GOGApiClient.getProductDownloads(context, dlcId)
                    .map { GOGBonusDlcInstaller.resolve(it, language) }
                    .getOrNull()
                val kind = resolution?.kind ?: GogDlcKind.UNKNOWN
                val size = resolution?.downloadSize ?: 0L
                GogDlcOption(dlcId, title, size, size, dlcId in installed, kind != GogDlcKind.NONE && kind != GogDlcKind.UNKNOWN, kind)
            }
        }
        GogDlcOptions(
            dlcs = options.sortedWith(GOGDownloadManagerDlcThenByComparator(GOGDownloadManagerDlcInstallableComparator(), String.CASE_INSENSITIVE_ORDER)),
            baseDownloadSize = base.sumOf { it.compressedSize },
            baseInstallSize = base.sumOf { it.size },
        )
    }

    /**
     * Installs [gameId] with [dlcIds] into [installDir]: the depots of its newest generation-2
     * build in [language], chunk by chunk (files already complete are kept), then the DLCs that
     * come as installers or bonus content. Records the install when done.
     */
    suspend fun downloadGame(
        gameId: String,
        installDir: File,
        dlcIds: Set<String>,
        language: String,
        downloadInfo: DownloadInfo,
    ): Result<Unit> = runCatching {
        val manifest = apiClient.getBuildManifest(gameId).getOrThrow()
        val codes = languageCodes(language)
        val depotProducts = manifest.depots.mapTo(HashSet()) { it.productId }
        val products = (setOf(gameId) + dlcIds.filter { it in depotProducts }).toSet()
        val files = LinkedHashMap<String, DepotFile>()
        val productOfPath = HashMap<String, String>()
        val rawDepotJson = HashMap<String, MutableList<String>>()
        for (depot in manifestParser.selectDepots(manifest, products, codes)) {
            val (json, depotFiles) = apiClient.getDepotManifest(depot.manifest).getOrThrow()
            rawDepotJson.getOrPut(depot.productId) { mutableListOf() }.add(json)
            for (file in depotFiles) {
                // A later depot (a language or a DLC) replaces a file of the same path.
                files[GOGManifestParser.pathKey(file.path)] = file
                productOfPath[file.path] = depot.productId
            }
        }
        installDir.mkdirs()
        val pending = files.values.filter { !isComplete(it, installDir) }
        downloadInfo.totalExpectedBytes = pending.sumOf { file -> file.chunks.sumOf { it.size } }
        Timber.tag("GOG").i("Installing $gameId: ${pending.size} of ${files.size} file(s) to fetch")

        if (pending.isNotEmpty()) {
            val urls = HashMap<String, List<String>>()
            for (product in pending.mapNotNullTo(HashSet()) { productOfPath[it.path] }) {
                val link = apiClient.getSecureLink(product, "/", 2).getOrThrow()
                urls[product] = CdnRankingUtils.rankBaseUrlsByHeadProbe(link.urls, Net.http, "GOG Galaxy")
            }
            val native = downloadGameGen2NativeRun(
                pendingPathsInOrder = pending.map { it.path },
                pendingPathsToProduct = pending.associate { it.path to productOfPath.getValue(it.path) },
                rawDepotJsonByProduct = rawDepotJson,
                productUrlMap = urls,
                linkProductByProduct = emptyMap(),
                requiredPaths = pending.map { it.path },
                supportDepotPaths = emptySet(),
                downloadInfo = downloadInfo,
                installDir = installDir,
                baseProductId = gameId,
                generation = 2,
            )
            if (native != null) {
                native.getOrThrow()
            } else {
                val productOfChunk = HashMap<String, String>()
                for (file in pending) file.chunks.forEach { productOfChunk[it.compressedMd5] = productOfPath.getValue(file.path) }
                val chunkHashes = productOfChunk.keys.toList()
                val cacheDir = File(installDir, ".gog-chunks").apply { mkdirs() }
                downloadAndAssembleChunks(
                    files = pending,
                    chunkHashes = chunkHashes,
                    chunkUrlCandidates = chunkHashes.associateWith { chunkUrls(urls[productOfChunk.getValue(it)].orEmpty(), it) },
                    installDir = installDir,
                    chunkCacheDir = cacheDir,
                    downloadInfo = downloadInfo,
                    secureLinkContext = SecureLinkContext(2, productOfChunk),
                ).getOrThrow()
                cacheDir.deleteRecursively()
            }
        }

        val otherDlcs = dlcIds.filter { it !in depotProducts }.toSet()
        if (otherDlcs.isNotEmpty()) {
            val plans = GOGBonusDlcInstaller.plan(context, installDir, otherDlcs, language).getOrThrow()
            GOGBonusDlcInstaller.install(context, installDir, plans, downloadInfo).getOrThrow()
        }
        downloadInfo.setProgress(1f)
        gogManager.markInstalled(gameId, installDir, calculateDirectorySize(installDir), dlcIds)
    }

    private fun chunkUrls(bases: List<String>, hash: String): List<String> =
        bases.map { "$it/${hash.take(2)}/${hash.substring(2, 4)}/$hash" }

    /** Whether [file] already stands whole in [installDir]: its size, and its checksum where known. */
    private fun isComplete(file: DepotFile, installDir: File): Boolean {
        val target = File(installDir, file.path)
        if (!target.isFile || target.length() != file.chunks.sumOf { it.size }) return false
        val md5 = expectedMd5(file) ?: return false
        return md5Of(target).equals(md5, ignoreCase = true)
    }

    // GOG leaves out the checksum of a one-chunk file: the chunk's is the file's.
    private fun expectedMd5(file: DepotFile): String? = file.md5 ?: file.chunks.singleOrNull()?.md5

    private fun outputFile(installDir: File, path: String): File {
        val target = File(installDir, path)
        val base = installDir.canonicalFile
        if (!target.canonicalPath.startsWith(base.path + File.separator)) {
            throw SecurityException("File path outside install directory: $path")
        }
        return target
    }

    internal fun resolveChunkFile(chunkCacheDir: File, name: String): File = File(chunkCacheDir, name)

    internal fun calculateDirectorySize(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Writes the inflated chunk at position [index] of [file] into its place in the file. */
    internal fun assembleFile(file: DepotFile, chunk: DepotChunk, index: Int, chunkCacheDir: File, installDir: File): Result<Unit> =
        runCatching {
            val source = resolveChunkFile(chunkCacheDir, "${chunk.compressedMd5}.chunk")
            val offset = file.chunks.take(index).sumOf { it.size }
            RandomAccessFile(outputFile(installDir, file.path), "rw").use { out ->
                out.seek(offset)
                out.write(source.readBytes())
            }
        }

    /** Throws when a finished file's checksum is not the manifest's. */
    internal fun verifyAssembledFile(file: DepotFile, installDir: File) {
        val expected = expectedMd5(file) ?: return
        val actual = md5Of(outputFile(installDir, file.path))
        if (!actual.equals(expected, ignoreCase = true)) {
            throw IOException("${file.path} failed verification: md5 $actual, expected $expected")
        }
    }

    /**
     * Makes every pending file (and its folder) with its final size, then queues every chunk for
     * download once the download workers listen. On external storage the files grow as they are
     * written instead, as such volumes write a preallocated length out in full.
     */
    internal suspend fun preallocateFiles(
        downloadInfo: DownloadInfo,
        files: List<DepotFile>,
        pendingFiles: Map<String, AtomicInteger>,
        installDir: File,
        onExternalStorage: Boolean,
        downloadQueue: MutableSharedFlow<String>,
    ) {
        for (file in files) {
            val target = outputFile(installDir, file.path)
            target.parentFile?.mkdirs()
            RandomAccessFile(target, "rw").use { if (!onExternalStorage || file.chunks.isEmpty()) it.setLength(file.chunks.sumOf { c -> c.size }) }
        }
        downloadInfo.updateStatusMessage(null)
        // The queue keeps nothing for late listeners.
        downloadQueue.subscriptionCount.first { it > 0 }
        for (hash in pendingFiles.keys) downloadQueue.emit(hash)
    }

    /**
     * Fetches the queued chunks, [maxWorkers] at once, from their candidate URLs, keeping a chunk
     * only when its MD5 is its name; each is then handed to the assembly queue, fetched or not.
     */
    internal suspend fun downloadChunks(
        downloadQueue: MutableSharedFlow<String>,
        maxWorkers: Int,
        downloadInfo: DownloadInfo,
        assemblyQueue: MutableSharedFlow<String>,
        liveChunkUrls: Map<String, List<String>>,
        chunkCacheDir: File,
        httpClient: OkHttpClient,
    ): Unit = coroutineScope {
        val permits = Semaphore(maxWorkers)
        downloadQueue.collect { hash ->
            permits.acquire()
            launch {
                try {
                    if (downloadInfo.isActive) fetchChunk(hash, liveChunkUrls[hash].orEmpty(), chunkCacheDir, httpClient)
                    assemblyQueue.emit(hash)
                } finally {
                    permits.release()
                }
            }
        }
    }

    private fun fetchChunk(hash: String, urls: List<String>, chunkCacheDir: File, httpClient: OkHttpClient) {
        for (url in urls) {
            val bytes = runCatching {
                httpClient.newCall(Request.Builder().url(url).header("User-Agent", "GOG Galaxy").build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes() else null
                }
            }.onFailure { Timber.tag("GOG").d("Chunk $hash from $url failed: ${it.message}") }.getOrNull() ?: continue
            if (!md5Of(bytes).equals(hash, ignoreCase = true)) {
                Timber.tag("GOG").w("Chunk $hash from $url failed its checksum")
                continue
            }
            val part = resolveChunkFile(chunkCacheDir, "$hash.part")
            part.writeBytes(bytes)
            part.renameTo(resolveChunkFile(chunkCacheDir, "$hash.download"))
            return
        }
    }

    /**
     * Inflates each fetched chunk, [maxDecompress] at once, and assembles it. A chunk that didn't
     * arrive is queued again after its product's secure link is renewed; its third miss, or any
     * assembly error, ends the download with that error.
     */
    internal suspend fun assemblyJob(
        assemblyQueue: MutableSharedFlow<String>,
        maxDecompress: Int,
        downloadInfo: DownloadInfo,
        onWorkerException: (Throwable) -> Unit,
        completedChunks: MutableSet<String>,
        decompressedChunks: MutableMap<String, ByteArray>,
        chunkCacheDir: File,
        downloadQueue: MutableSharedFlow<String>,
        totalChunks: Int,
        pendingChunks: AtomicInteger,
        secureLinkContext: SecureLinkContext,
        chunkUrlCandidates: MutableMap<String, List<String>>,
        assembleReady: suspend (String) -> Result<Unit>,
    ): Unit = coroutineScope {
        val permits = Semaphore(maxDecompress)
        val misses = ConcurrentHashMap<String, AtomicInteger>()
        fun fail(error: Throwable) {
            onWorkerException(error)
            // The waiting loop ends at zero and reports the error.
            pendingChunks.set(0)
        }
        assemblyQueue.collect { hash ->
            if (hash in completedChunks) return@collect
            permits.acquire()
            launch {
                try {
                    val downloaded = resolveChunkFile(chunkCacheDir, "$hash.download")
                    if (!downloaded.isFile) {
                        if (!downloadInfo.isActive) return@launch
                        if (misses.getOrPut(hash) { AtomicInteger() }.incrementAndGet() >= 3) {
                            fail(IOException("Chunk $hash could not be downloaded intact"))
                            return@launch
                        }
                        secureLinkContext.productOfChunk[hash]?.takeIf { secureLinkContext.refreshesLeft.getAndDecrement() > 0 }?.let { product ->
                            apiClient.getSecureLink(product, "/", secureLinkContext.generation).getOrNull()?.let { link ->
                                for ((chunk, owner) in secureLinkContext.productOfChunk) {
                                    if (owner == product) chunkUrlCandidates[chunk] = chunkUrls(link.urls, chunk)
                                }
                            }
                        }
                        downloadQueue.emit(hash)
                        return@launch
                    }
                    resolveChunkFile(chunkCacheDir, "$hash.chunk").writeBytes(GOGManifestParser.inflate(downloaded.readBytes()))
                    downloaded.delete()
                    completedChunks.add(hash)
                    assembleReady(hash).getOrThrow()
                    val left = pendingChunks.decrementAndGet()
                    downloadInfo.setProgress(1f - left.coerceAtLeast(0).toFloat() / totalChunks.coerceAtLeast(1))
                } catch (e: Exception) {
                    fail(e)
                } finally {
                    permits.release()
                }
            }
        }
    }

    private companion object {
        fun md5Of(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        fun md5Of(file: File): String = GOGBonusDlcInstaller.md5Of(file)
    }
}
