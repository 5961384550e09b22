package app.jalmetra.service.epic

import android.content.Context

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.EpicGame
import app.jalmetra.service.epic.manifest.ChunkInfo
import app.jalmetra.service.epic.manifest.EpicManifest
import app.jalmetra.service.epic.manifest.FileManifest
import app.jalmetra.utils.DownloadSpeedConfig
import app.jalmetra.utils.Net

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.InflaterInputStream

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.take

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Downloads and assembles Epic games from their chunks and records the result through
 * [EpicManager].
 */
@Singleton
class EpicDownloadManager @Inject constructor(
    private val epicManager: EpicManager,
    @ApplicationContext private val context: Context,
) {
    /** The context the download messages are written in. */
    val localizedContext: Context get() = context

    /** The sizes of a game's Live build: its files on disk and its chunks to download. */
    data class ManifestSizes(val installSize: Long, val downloadSize: Long)

    suspend fun fetchManifestSizes(game: EpicGame): ManifestSizes {
        val manifest = EpicManifest.read(epicManager.fetchManifest(context, game).first)
        val used = manifest.files.flatMap { file -> file.chunkParts.map { it.guidStr } }.toSet()
        return ManifestSizes(manifest.files.sumOf { it.fileSize }, manifest.chunks.filter { it.guidStr in used }.sumOf { it.fileSize })
    }

    /**
     * Installs [games] (a game and its DLCs) into [installDir] from their Live builds: the files
     * not yet whole are fetched chunk by chunk and assembled, then each game is recorded as
     * installed.
     */
    suspend fun downloadGame(games: List<EpicGame>, installDir: File, downloadInfo: DownloadInfo): Result<Unit> = runCatching {
        val builds = games.map { game ->
            val (bytes, cdns) = epicManager.fetchManifest(context, game)
            Triple(game, bytes, cdns)
        }
        val manifests = builds.map { EpicManifest.read(it.second) }
        downloadInfo.totalExpectedBytes = manifests.sumOf { manifest ->
            val used = manifest.files.filter { !isComplete(it, installDir) }.flatMap { f -> f.chunkParts.map { it.guidStr } }.toSet()
            manifest.chunks.filter { it.guidStr in used }.sumOf { it.fileSize }
        }
        for ((index, build) in builds.withIndex()) {
            val (game, bytes, cdns) = build
            val manifest = manifests[index]
            val pending = manifest.files.filter { !isComplete(it, installDir) }
            Timber.tag("Epic").i("Installing ${game.appName}: ${pending.size} of ${manifest.files.size} file(s) to fetch")
            if (pending.isNotEmpty()) {
                val native = downloadAndAssembleEpicChunksNative(pending, cdns, downloadInfo, bytes, installDir, manifest.files)
                (native ?: downloadAndAssemble(manifest, pending, cdns, installDir, downloadInfo)).getOrThrow()
            }
            epicManager.saveGame(
                game.copy(
                    isInstalled = true,
                    installPath = installDir.path,
                    installSize = manifest.files.sumOf { it.fileSize },
                    version = manifest.buildVersion,
                    executable = manifest.launchExe,
                ),
            )
        }
        File(installDir, ".chunks").deleteRecursively()
        val base = manifests.first()
        File(installDir, ".jalmetra-epic/install.json").apply { parentFile!!.mkdirs() }.writeText(
            JSONObject().put("prereqIds", JSONArray(base.prereqIds)).put("prereqName", base.prereqName).put("prereqPath", base.prereqPath).toString(),
        )
        downloadInfo.setProgress(1f)
    }

    /**
     * The app's own chunk pipeline: the chunks of [pending] are fetched ([downloadChunk]) a few at
     * a time, and each file is assembled once all its chunks are in ([assembleJobFlow]). A chunk
     * that can't be had, or a file that fails its check, fails the download.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    private suspend fun downloadAndAssemble(
        manifest: EpicManifest,
        pending: List<FileManifest>,
        cdns: List<EpicManager.CdnUrl>,
        installDir: File,
        downloadInfo: DownloadInfo,
    ): Result<Unit> = coroutineScope {
        val chunkCacheDir = File(installDir, ".chunks")
        val byGuid = manifest.chunks.associateBy { it.guidStr }
        val needed = pending.flatMap { file -> file.chunkParts.map { it.guidStr } }.distinct().map { byGuid.getValue(it) }
        val usage = ConcurrentHashMap<String, Int>()
        for (file in pending) file.chunkParts.map { it.guidStr }.distinct().forEach { usage.merge(it, 1, Int::plus) }
        val downloaded = ConcurrentHashMap.newKeySet<String>()
        val assembled = ConcurrentHashMap.newKeySet<String>()
        val network = MutableSharedFlow<ChunkInfo>(extraBufferCapacity = Int.MAX_VALUE)
        val assemblyFailure = Ref.ObjectRef<Throwable?>()
        val chunkFailure = AtomicReference<Throwable?>()
        val pendingChunks = AtomicInteger(needed.size)
        val speed = DownloadSpeedConfig()
        val client = Net.httpForParallelDownloads(speed.maxDownloads)
        val work = async {
            // Each chunk ends in exactly one signal, done or failed for good; requeued ones signal later.
            network.onSubscription { needed.forEach { emit(it) } }
                .flatMapMerge(speed.maxDownloads) { chunk ->
                    flow {
                        val result = downloadChunk(chunk, downloadInfo, manifest.chunkDir, cdns, client, chunkCacheDir)
                        result.exceptionOrNull()?.let { chunkFailure.set(it) }
                        emit(chunk to result.map { })
                    }
                }
                .flatMapMerge(speed.maxDecompress) { pair ->
                    assembleJobFlow(
                        pair, downloadInfo, assemblyFailure, downloaded, network, needed.size, this@EpicDownloadManager,
                        pendingChunks, pending, chunkCacheDir, usage, installDir, assembled,
                    )
                }
                .take(needed.size)
                .collect()
        }
        while (work.isActive) {
            if (!downloadInfo.isActive) {
                work.cancel()
                return@coroutineScope Result.failure(Exception("Download cancelled"))
            }
            delay(250)
        }
        work.await()
        if (pendingChunks.get() > 0) {
            return@coroutineScope Result.failure(assemblyFailure.element ?: chunkFailure.get() ?: IOException("Chunks failed to download"))
        }
        Result.success(Unit)
    }

    private fun isComplete(file: FileManifest, installDir: File): Boolean {
        val target = File(installDir, file.filename)
        return target.isFile && target.length() == file.fileSize && sha1(target).contentEquals(file.hash)
    }

    fun verifyChunkHashBytes(bytes: ByteArray, shaHash: ByteArray): Boolean =
        MessageDigest.getInstance("SHA-1").digest(bytes).contentEquals(shaHash)

    /**
     * Reads one chunk as served (its header: magic 0xB1FE3AA2, version, header size, stored
     * size, guid, hash, whether zlib-compressed; then its data), writes its [windowSize] bytes to
     * [file] and keeps them only when their SHA-1 is [shaHash]. The served bytes count as
     * downloaded.
     */
    fun decompressStreamingChunkToFile(input: InputStream, file: File, windowSize: Int, shaHash: ByteArray, downloadInfo: DownloadInfo) {
        val data = DataInputStream(input)
        val head = ByteArray(12).also { data.readFully(it) }
        val header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        if (header.int != CHUNK_MAGIC) throw IOException("Not an Epic chunk")
        header.int // header version
        val headerSize = header.int
        val rest = ByteArray(headerSize - 12).also { data.readFully(it) }
        val fields = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN)
        val storedSize = fields.int
        fields.position(fields.position() + 16 + 8) // guid, rolling hash
        val compressed = fields.get().toInt() and 1 != 0
        val stored = ByteArray(storedSize).also { data.readFully(it) }
        downloadInfo.updateBytesDownloaded((headerSize + storedSize).toLong())
        val bytes = if (compressed) InflaterInputStream(stored.inputStream()).use { it.readNBytes(windowSize) } else stored
        if (!verifyChunkHashBytes(bytes, shaHash)) throw IOException("Chunk ${file.name} failed its SHA-1 check")
        val part = File(file.path + ".part")
        part.writeBytes(bytes)
        if (!part.renameTo(file)) throw IOException("Could not store chunk ${file.name}")
        downloadInfo.emitProgressChange()
    }

    companion object {
        private const val CHUNK_MAGIC = 0xB1FE3AA2.toInt()

        /** Where a cached chunk is: the flat file when an earlier download left one, else the sharded one. */
        fun resolveChunkFile(chunkCacheDir: File, guid: String): File =
            File(chunkCacheDir, guid).takeIf { it.exists() } ?: shardedChunkFile(chunkCacheDir, guid)

        /** A chunk's file in a subfolder named after its guid's first two characters. */
        fun shardedChunkFile(chunkCacheDir: File, guid: String): File = File(File(chunkCacheDir, guid.take(2)), guid)

        internal fun sha1(file: File): ByteArray {
            val digest = MessageDigest.getInstance("SHA-1")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest()
        }
    }
}

/**
 * Assembles the files of [files] that [downloadedChunk] completes (all their chunks are in
 * [downloadedChunkIds]) and that no other call has taken into [assembledFiles] yet: one part
 * written in one pass, several parts written in place at once. Each file must match its SHA-1; a
 * chunk no remaining file uses is deleted. True when the chunk's files are done.
 */
internal suspend fun assembleReady(
    downloadInfo: DownloadInfo,
    files: List<FileManifest>,
    chunkCacheDir: File,
    downloadedChunkIds: Set<String>,
    networkChunkFlow: MutableSharedFlow<ChunkInfo>,
    chunkUsageCounts: ConcurrentHashMap<String, Int>,
    manager: EpicDownloadManager,
    installDir: File,
    downloadedChunk: ChunkInfo,
    assembledFiles: MutableSet<String>,
): Result<Boolean> = runCatching {
    val ready = files.filter { file ->
        file.chunkParts.any { it.guidStr == downloadedChunk.guidStr } && file.chunkParts.all { it.guidStr in downloadedChunkIds } &&
            assembledFiles.add(file.filename)
    }
    for (file in ready) {
        if (!downloadInfo.isActive) throw Exception("Download cancelled")
        if (file.chunkParts.size == 1) {
            assembleFileSequential(installDir, file, chunkCacheDir, null).getOrThrow()
        } else {
            val target = File(installDir, file.filename)
            target.parentFile?.mkdirs()
            RandomAccessFile(target, "rw").use { it.setLength(file.fileSize) }
            coroutineScope {
                file.chunkParts.map { part -> async { assembleFileParallel(installDir, file, chunkCacheDir, part) } }.awaitAll()
            }.forEach { it.getOrThrow() }
        }
        if (!EpicDownloadManager.sha1(File(installDir, file.filename)).contentEquals(file.hash)) {
            throw IOException("${file.filename} failed its SHA-1 check")
        }
        for (guid in file.chunkParts.map { it.guidStr }.distinct()) {
            if (chunkUsageCounts.merge(guid, -1, Int::plus)!! <= 0) EpicDownloadManager.resolveChunkFile(chunkCacheDir, guid).delete()
        }
    }
    true
}
