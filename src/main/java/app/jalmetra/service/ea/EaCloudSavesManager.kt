package app.jalmetra.service.ea

import android.content.Context
import android.os.SystemClock

import app.jalmetra.service.store.StoreGames
import app.jalmetra.utils.CloudSaveBackupManager
import app.jalmetra.utils.Net

import com.caltania.container.Container

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * EA cloud saves of the store games, pulled before a launch and pushed after it. A game's save set
 * ([EaCloudSaveTarget]) is the offer's cloud-save configuration: folders of the Wine user
 * (`%Documents%`, `%SavedGames%`, `%AppData%`, `%LocalAppData%`, `%InstallDir%`) with files left
 * out. The EA cloud-sync service keeps one manifest per account and save set; a write first takes
 * a lock ([EaCloudLock]), and files move through authorized URLs ([EaCloudAuthorizedUrl]).
 *
 * Local state lives in the container's `.ea_cloud/`: the MD5s of the last synced set per save
 * set, and the journal of a pull being applied ([recoverJournal] finishes an interrupted one).
 * Overwritten saves are backed up first.
 */
internal object EaCloudSavesManager {
    sealed interface PullResult {
        data class Conflict(val localMillis: Long, val remoteMillis: Long?) : PullResult
        data class Failed(val message: String) : PullResult
        data object Synced : PullResult
    }

    /** A save-location choice and when (elapsed ms) it was made. */
    data class Remembered(val preference: EaCloudPreference, val at: Long)

    /** What a launch pulled: the save set and each file's MD5 then, which the push compares against. */
    class Session(val target: EaCloudSaveTarget, val root: Map<String, File>, val baseline: Map<String, String>)

    private val mutexes = ConcurrentHashMap<Int, Mutex>()
    internal val remembered = ConcurrentHashMap<Int, Remembered>()
    internal val sessions = ConcurrentHashMap<Int, Session>()

    internal fun mutexFor(key: Int): Mutex = mutexes.getOrPut(key) { Mutex() }

    internal fun now(): Long = SystemClock.elapsedRealtime()

    internal fun describe(t: Throwable): String = t.message ?: t::class.java.simpleName

    private val cloudUrl: String get() = EaGraphQl.host("https://cloudsync.ea.com") + "/cloudsync/v1"

    private fun stateDir(container: Container) = File(container.rootDir, ".ea_cloud")

    /** Finishes a pull that stopped while its files were being moved into place; false when that fails. */
    internal fun recoverJournal(container: Container): Boolean = runCatching {
        val journal = File(stateDir(container), "apply.json")
        if (!journal.isFile) return true
        val moves = JSONObject(journal.readText())
        for (staged in moves.keys()) {
            val from = File(staged)
            val to = File(moves.getString(staged))
            if (from.isFile) {
                to.parentFile?.mkdirs()
                from.copyTo(to, overwrite = true)
                from.delete()
            }
        }
        journal.delete()
    }.onFailure { Timber.tag("EA").w(it, "Cloud save journal could not be finished") }.isSuccess

    /**
     * Brings the local save set in line with the cloud's as [preference] says: REMOTE takes the
     * cloud's, LOCAL keeps this device's for the push, NONE takes whichever side alone changed
     * since the last sync and reports a conflict when both did.
     */
    internal suspend fun pull(
        context: Context,
        container: Container,
        key: Int,
        gameDir: File,
        preference: EaCloudPreference,
        offerContentId: String,
    ): PullResult = withContext(Dispatchers.IO) {
        val token = EaAuthManager.accessToken(context)
        val offerId = StoreGames.game(-key)?.productId ?: return@withContext PullResult.Failed("unknown game")
        val target = target(token, offerId, offerContentId) ?: return@withContext PullResult.Synced
        val roots = roots(container, gameDir, target)
        val local = localFiles(roots, target)
        val userId = EaAuthManager.userId(context)
        val manifest = manifest(token, userId, target.getCloudId())
        val synced = syncedState(container, target)
        val plan = plan(local.mapValues { md5(it.value) }, manifest, synced, preference)
        if (plan.getConflict()) {
            return@withContext PullResult.Conflict(local.values.maxOfOrNull { it.lastModified() } ?: 0L, manifest.getLastModifiedMillis())
        }
        if (plan.getDownload().isNotEmpty() || plan.getRemoveLocal().isNotEmpty()) {
            // The backup's root ids take '/' for EA's backslashes: a restore reads entry names with '/' alone.
            CloudSaveBackupManager.backup(
                context, "ea", key.toString(),
                roots.map { (id, dir) -> CloudSaveBackupManager.BackupRoot(id.replace('\\', '/'), dir) },
            )
            apply(container, token, userId, target, manifest, plan, roots)
        }
        val after = localFiles(roots, target).mapValues { md5(it.value) }
        // A local set the cloud hasn't got yet is pushed after the game, like any change it makes.
        sessions[key] = Session(target, roots, if (plan.getUploadPending()) emptyMap() else after)
        if (!plan.getUploadPending()) saveSyncedState(container, target, after)
        PullResult.Synced
    }

    /** Uploads the files that changed since the pull, under a write lock; true when anything was published. */
    internal suspend fun push(context: Context, container: Container, key: Int, session: Session): Boolean = withContext(Dispatchers.IO) {
        val target = session.target
        val local = localFiles(session.root, target).mapValues { md5(it.value) }
        val upload = local.filter { (name, md5) -> session.baseline[name] != md5 }.keys
        val pushPlan = EaCloudPushPlan(upload, local, skip = upload.isEmpty() && local.keys == session.baseline.keys, reason = "unchanged")
        if (pushPlan.getSkip()) return@withContext false
        val token = EaAuthManager.accessToken(context)
        val userId = EaAuthManager.userId(context)
        val lock = lock(token, userId, target.getCloudId(), EaCloudLockMode.WRITE)
        try {
            val files = localFiles(session.root, target)
            for ((name, url) in authorize(token, lock, pushPlan.getUpload().map { it to "PUT" })) {
                send(url, "PUT", files.getValue(name).readBytes())
            }
            val uploads = pushPlan.getManifest().map { (name, md5) -> EaCloudUpload(name, md5, "application/octet-stream") }
            val body = JSONObject().put("files", JSONArray(uploads.map { JSONObject().put("name", it.resource).put("md5", it.md5) }))
            send(EaCloudAuthorizedUrl(lock.manifestUrl, listOf("Authorization" to "Bearer $token")), "PUT", body.toString().toByteArray())
        } finally {
            unlock(token, lock)
        }
        saveSyncedState(container, target, local)
        true
    }

    internal fun plan(local: Map<String, String>, manifest: EaCloudManifest, synced: Map<String, String>, preference: EaCloudPreference): EaCloudPullPlan {
        val remote = manifest.getFiles().associate { it.getLocalName() to it.getMd5().orEmpty() }
        val differing = (local.keys + remote.keys).filter { local[it] != remote[it] }.toSet()
        if (!manifest.getExists() || differing.isEmpty()) {
            return EaCloudPullPlan(emptySet(), emptySet(), false, manifest.getExists().not() && local.isNotEmpty(), emptySet())
        }
        val localChanged = local != synced
        val remoteChanged = remote != synced
        val takeRemote = preference == EaCloudPreference.REMOTE || (preference == EaCloudPreference.NONE && !localChanged)
        val keepLocal = preference == EaCloudPreference.LOCAL || (preference == EaCloudPreference.NONE && !remoteChanged)
        return when {
            takeRemote -> EaCloudPullPlan(differing.filter { it in remote }.toSet(), differing.filter { it !in remote }.toSet(), false, false, differing)
            keepLocal -> EaCloudPullPlan(emptySet(), emptySet(), false, true, emptySet())
            else -> EaCloudPullPlan(emptySet(), emptySet(), true, false, emptySet())
        }
    }

    /** Downloads the plan's files to a staging folder, journals the moves, then moves them into place. */
    private fun apply(
        container: Container,
        token: String,
        userId: String,
        target: EaCloudSaveTarget,
        manifest: EaCloudManifest,
        plan: EaCloudPullPlan,
        roots: Map<String, File>,
    ) {
        val staging = File(stateDir(container), "staging").apply { mkdirs() }
        val moves = JSONObject()
        val lock = lock(token, userId, target.getCloudId(), EaCloudLockMode.READ)
        val byName = manifest.getFiles().associateBy { it.getLocalName() }
        val urls = try {
            authorize(token, lock, plan.getDownload().map { it to "GET" })
        } finally {
            unlock(token, lock)
        }
        for ((name, url) in urls) {
            val bytes = send(url, "GET", null)!!
            byName[name]?.getMd5()?.let { if (md5(bytes) != it) throw EaCloudSyncException("$name failed its MD5 check") }
            val staged = File(staging, md5(name.toByteArray()))
            staged.writeBytes(bytes)
            moves.put(staged.path, localFile(roots, name).path)
        }
        File(stateDir(container), "apply.json").writeText(moves.toString())
        for (name in plan.getRemoveLocal()) localFile(roots, name).delete()
        if (!recoverJournal(container)) throw EaCloudSyncException("Cloud saves could not be moved into place")
    }

    private fun target(token: String, offerId: String, contentId: String): EaCloudSaveTarget? {
        val offers = EaGraphQl.post(
            token,
            operation = "getCloudSaveConfiguration",
            query = "query getCloudSaveConfiguration(\$offerIds: [String!]!) { legacyOffers(offerIds: \$offerIds) " +
                "{ offerId: id cloudSaveConfigurationOverride } }",
            variables = JSONObject().put("offerIds", JSONArray(listOf(offerId))),
        ).optJSONArray("legacyOffers")
        val config = offers?.optJSONObject(0)?.optString("cloudSaveConfigurationOverride").orEmpty()
        fun tags(tag: String) = Regex("<$tag>\\s*(.*?)\\s*</$tag>").findAll(config).map { it.groupValues[1] }.toList()
        val includes = tags("include")
        if (includes.isEmpty()) return null
        return EaCloudSaveTarget(offerId, contentId.ifEmpty { offerId }, includes, tags("exclude"))
    }

    /** Each include's folder in the prefix, by the include itself. */
    private fun roots(container: Container, gameDir: File, target: EaCloudSaveTarget): Map<String, File> {
        val user = File(container.rootDir, ".wine/drive_c/users/xuser")
        val macros = mapOf(
            "%Documents%" to File(user, "Documents"),
            "%SavedGames%" to File(user, "Saved Games"),
            "%AppData%" to File(user, "AppData/Roaming"),
            "%LocalAppData%" to File(user, "AppData/Local"),
            "%InstallDir%" to gameDir,
        )
        return target.getIncludes().associateWith { include ->
            val (macro, dir) = macros.entries.firstOrNull { include.startsWith(it.key, ignoreCase = true) }?.toPair() ?: ("" to user)
            File(dir, include.substring(macro.length).replace('\\', '/').trim('/'))
        }
    }

    /** The set's files by their cloud name: the include, a slash and the path under its folder. */
    private fun localFiles(roots: Map<String, File>, target: EaCloudSaveTarget): Map<String, File> =
        roots.flatMap { (include, dir) ->
            dir.walkTopDown().filter { it.isFile }.map { "$include/${it.relativeTo(dir).path}" to it }.toList()
        }.filter { (name, _) -> target.getExcludes().none { name.replace('\\', '/').contains(it.replace('\\', '/'), ignoreCase = true) } }.toMap()

    private fun localFile(roots: Map<String, File>, name: String): File {
        val include = roots.keys.first { name.startsWith("$it/") }
        return File(roots.getValue(include), name.removePrefix("$include/"))
    }

    private fun manifest(token: String, userId: String, cloudId: String): EaCloudManifest {
        val json = call(token, "$cloudUrl/$userId/$cloudId/manifest", "GET", null)?.let { JSONObject(it) }
            ?: return EaCloudManifest(false, emptyList(), null)
        val files = json.optJSONArray("files") ?: JSONArray()
        return EaCloudManifest(
            true,
            (0 until files.length()).map { i ->
                val file = files.getJSONObject(i)
                EaCloudFile(file.optString("href"), file.optLong("size"), file.optString("md5").ifEmpty { null }, file.getString("name"))
            },
            json.optLong("lastModified").takeIf { it > 0 },
        )
    }

    private fun lock(token: String, userId: String, cloudId: String, mode: EaCloudLockMode): EaCloudLock {
        val json = JSONObject(call(token, "$cloudUrl/$userId/$cloudId/lock?mode=${mode.name}", "POST", ByteArray(0))
            ?: throw EaCloudSyncException("EA refused the cloud save lock"))
        return EaCloudLock(mode, userId, cloudId, json.getString("lock"), json.optString("manifestUrl"))
    }

    private fun unlock(token: String, lock: EaCloudLock) {
        runCatching { call(token, "$cloudUrl/${lock.getUserId()}/${lock.getCloudId()}/lock/${lock.lock}", "DELETE", null) }
    }

    private fun authorize(token: String, lock: EaCloudLock, resources: List<Pair<String, String>>): List<Pair<String, EaCloudAuthorizedUrl>> {
        if (resources.isEmpty()) return emptyList()
        val body = JSONObject().put("lock", lock.lock)
            .put("resources", JSONArray(resources.map { (name, method) -> JSONObject().put("name", name).put("method", method) }))
        val urls = JSONObject(call(token, "$cloudUrl/authorize", "POST", body.toString().toByteArray())
            ?: throw EaCloudSyncException("EA refused the cloud save transfer")).optJSONArray("urls") ?: JSONArray()
        return (0 until urls.length()).map { i ->
            val entry = urls.getJSONObject(i)
            val headers = entry.optJSONObject("headers") ?: JSONObject()
            entry.getString("name") to EaCloudAuthorizedUrl(entry.getString("url"), headers.keys().asSequence().map { it to headers.getString(it) }.toList())
        }
    }

    /** A call to the cloud-sync service; null for a 404. */
    private fun call(token: String, url: String, method: String, body: ByteArray?): String? =
        send(EaCloudAuthorizedUrl(url, listOf("Authorization" to "Bearer $token")), method, body, allowMissing = true)?.let(::String)

    private fun send(url: EaCloudAuthorizedUrl, method: String, body: ByteArray?, allowMissing: Boolean = false): ByteArray? {
        val request = Request.Builder().url(url.getUrl())
            .apply { url.getHeaders().forEach { (name, value) -> header(name, value) } }
            .method(method, body?.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        return Net.http.newCall(request).execute().use { response ->
            if (allowMissing && response.code == 404) return null
            if (!response.isSuccessful) throw EaCloudSyncException("EA cloud $method failed: HTTP ${response.code}")
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    private fun syncedState(container: Container, target: EaCloudSaveTarget): Map<String, String> = runCatching {
        val json = JSONObject(File(stateDir(container), "${target.getCloudId()}.json").readText())
        json.keys().asSequence().associateWith { json.getString(it) }
    }.getOrDefault(emptyMap())

    private fun saveSyncedState(container: Container, target: EaCloudSaveTarget, state: Map<String, String>) {
        File(stateDir(container), "${target.getCloudId()}.json").apply { parentFile?.mkdirs() }.writeText(JSONObject(state).toString())
    }

    private fun md5(file: File): String = md5(file.readBytes())

    private fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
