package app.jalmetra.shadercache

import android.content.Context

import app.jalmetra.PluviaApp
import app.jalmetra.api.ApiResult
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.data.DownloadInfo
import app.jalmetra.utils.LaunchSkip

import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.core.GPUInformation
import com.caltania.core.envvars.EnvVars

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray

import timber.log.Timber

/**
 * The shared shader caches of games: the Fossilize archives of Vulkan pipelines that DXVK and
 * vkd3d-proton record while a game runs, pooled on the shader cache service by game and
 * translation layer ([ShaderPool]). Before a launch the service's newer pools are staged
 * ([StagedPools]) and adopted into the container, where the layers replay them; after a session
 * the archives it recorded are uploaded, each once ([ShaderCacheUploadWorker]).
 */
object FossilizeManager {
    private const val TAG = "Fossilize"

    /** How long a launch waits for the pools before it goes on without them. */
    private const val STAGE_WAIT_MS = 20_000L

    /** The staging run of each game, so that a second one waits for it ([stageOnce]). */
    internal val stagingJobs = ConcurrentHashMap<String, Deferred<Unit>>()

    // The newest staging run of each game; an older run stages nothing more.
    private val generations = ConcurrentHashMap<String, Int>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploadClient: OkHttpClient by lazy { OkHttpClient() }

    /** The container's pools, adopted from the service, which the layers replay. */
    fun poolDir(container: Container): File = File(container.rootDir, ".jalmetra/fossilize/pools")

    /** What the layers record during the container's sessions: the archives to upload. */
    fun recordDir(container: Container): File = File(container.rootDir, ".jalmetra/fossilize/record")

    private fun uploadedFile(container: Container) = File(container.rootDir, ".jalmetra/fossilize/uploaded.json")

    /**
     * Before a launch of [container]: stages the service's pools of the game (waiting for them a
     * while, or until [shouldStop] or the player skips it on the splash), adopts the complete
     * ones, and points the layers' recording at the container in [envVars].
     */
    suspend fun beforeLaunch(context: Context, container: Container, envVars: EnvVars, shouldStop: () -> Boolean) {
        val key = ShaderCacheKey.of(container)?.takeIf { it.pools.isNotEmpty() } ?: return
        val generation = generations.compute(key.game) { _, last -> (last ?: 0).plusInts(1) }!!
        val info = DownloadInfo(1, 0, CopyOnWriteArrayList())
        val work = scope.runWorkBlock {
            coroutineScope { stageOnce(key.game, context.applicationContext, info, container.id, generation) }
        }
        var skipped = false
        LaunchSkip.offer(this) { skipped = true }
        try {
            awaitWorkBody(STAGE_WAIT_MS, work, false) { skipped || shouldStop() }
        } finally {
            LaunchSkip.withdraw(this)
        }
        val pools = poolDir(container)
        for (pool in key.pools) {
            val meta = File(pools, "${pool.fileName}.json")
            StagedPools.adopt(
                StagedPools.dir(context.filesDir), pool, pools, File(pools, "${pool.fileName}.foz"), meta,
                StagedPools.readMeta(meta)?.optLong("version"),
            )
        }
        ReplayedPipelines.fold(pools, container.graphicsDriver)
        envVars.put("FOSSILIZE_DUMP_PATH", File(recordDir(container).apply { mkdirs() }, "session").path)
    }

    /**
     * Downloads into the staging folder each pool of [game] that the service has in a newer
     * version than the one staged or adopted in the container [containerId]; a partial download
     * is resumed. Stops when a newer staging run ([generation]) of the game began.
     */
    suspend fun stagePools(context: Context, downloadInfo: DownloadInfo, containerId: String, game: String, generation: Int) {
        val container = ContainerManager(context).getContainerById(containerId) ?: return
        val dir = StagedPools.dir(context.filesDir).apply { mkdirs() }
        dropUninstalled(context, dir)
        val key = ShaderCacheKey.of(game, container)
        val served = (ShaderCacheApi.fetchPools(key) as? ApiResult.Success)?.data ?: return
        for (pool in key.pools) {
            val offer = served[pool.layer] ?: continue
            val adopted = StagedPools.readMeta(File(poolDir(container), "${pool.fileName}.json"))?.optLong("version")
            if (offer.version <= maxOf(adopted ?: -1L, StagedPools.stagedVersion(dir, pool) ?: -1L)) continue
            if (generations[game] != generation) return
            downloadInfo.updateStatusMessage(pool.layer)
            stage(dir, pool, offer)
        }
    }

    private suspend fun stage(dir: File, pool: ShaderPool, offer: ShaderCacheApi.Pool) {
        val partial = File(dir, "${pool.fileName}.foz.part")
        val have = if (partial.isFile) partial.length() else 0L
        val result = if (have > 0 && have < offer.size) extendPoolTail(offer, partial, have) else downloadPoolResult(offer, partial)
        if (result !is ApiResult.Success || sha256(partial) != offer.sha256) {
            Timber.tag(TAG).w("Pool %s not staged: %s", pool.fileName, result)
            if (result is ApiResult.Success) partial.delete()
            return
        }
        StagedPools.metaFile(dir, pool).writeText(StagedPools.meta(offer.version, offer.sha256, partial.length(), offer.entries).toString())
        partial.renameTo(StagedPools.poolFile(dir, pool))
    }

    // Staged pools of Steam games that are no longer installed are dropped.
    private suspend fun dropUninstalled(context: Context, dir: File) {
        val appInfoDao = (context.applicationContext as? PluviaApp)?.appInfoDao ?: return
        val installed = installedGameIds(appInfoDao).toSet()
        dir.listFiles().orEmpty().mapNotNull { Regex("""steam_(\d+)-.*""").matchEntire(it.name)?.groupValues?.get(1) }
            .distinct().filter { it !in installed }.forEach { StagedPools.dropGame(dir, "steam:$it") }
    }

    /** After a session of [container]: what it recorded is uploaded in the background, when it recorded anything. */
    fun afterSession(context: Context, container: Container) {
        if (recorded(container).isNotEmpty()) ShaderCacheUploadWorker.enqueue(context, container.id, null)
    }

    private fun recorded(container: Container): List<File> =
        recordDir(container).listFiles { f -> f.isFile && f.name.endsWith(".foz") }.orEmpty().sortedWith(LastModifiedComparator())

    /**
     * Uploads the archives that the container's sessions recorded and that were not uploaded
     * yet, oldest first, under the game's key (its layers as the archives recorded them). True
     * when nothing is left to upload; false when an upload failed, to try again later.
     */
    suspend fun uploadPending(context: Context, container: Container): Boolean {
        val key = ShaderCacheKey.of(container) ?: return true
        val recorded = recorded(container)
        if (recorded.isEmpty()) return true
        val (dxvk, vkd3d) = RecordedLayers.read(recorded)
        ShaderCacheKey.recordObserved(container, ShaderCacheKey.wrapperSignature(container), dxvk, vkd3d)
        val observed = ShaderCacheKey.of(key.game, container)
        val ledger = uploadedFile(container)
        val uploaded = runCatching { JSONArray(ledger.readText()) }.getOrNull()
            ?.let { array -> (0 until array.length()).mapTo(HashSet()) { array.getString(it) } } ?: HashSet()
        var failed = false
        for (file in recorded) {
            val sha = sha256(file)
            if (sha in uploaded) continue
            val meta = ShaderCacheApi.UploadMeta(
                sha, file.length(), "1.4.2", GPUInformation.getRenderer(context) ?: "unknown",
                container.graphicsDriver, container.displayServer,
            )
            val slot = (ShaderCacheApi.beginUpload(observed, meta) as? ApiResult.Success)?.data
            if (slot == null || !put(slot.putUrl, file) || ShaderCacheApi.finishUpload(slot.key) !is ApiResult.Success) {
                failed = true
                continue
            }
            uploaded += sha
            ledger.writeText(JSONArray(uploaded).toString())
            Timber.tag(TAG).i("Uploaded %s (%d B) for %s", file.name, file.length(), key.game)
        }
        return !failed
    }

    // The archive goes to the slot's own address, which the service signed.
    private fun put(url: String, file: File): Boolean = runCatching {
        val request = Request.Builder().url(url).put(file.asRequestBody("application/octet-stream".toMediaType())).build()
        uploadClient.newCall(request).execute().use { it.isSuccessful }
    }.onFailure { Timber.tag(TAG).w(it, "Upload of %s failed", file.name) }.getOrDefault(false)

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
