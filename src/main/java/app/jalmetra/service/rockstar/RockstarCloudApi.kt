package app.jalmetra.service.rockstar

import app.jalmetra.utils.Net

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * Rockstar's cloud saves for a title, as the Rockstar Games Launcher keeps them: a manifest
 * (version ledger) of the account's saves, each save's compressed blob ([RockstarCloudCompression])
 * fetched and posted by path. The host is read through [URL_PROPERTY], so a run or a test can
 * point it at a server on this machine.
 */
internal object RockstarCloudApi {
    const val URL_PROPERTY = "jalmetra.rockstar.url"

    private val base: String get() = (System.getProperty(URL_PROPERTY)?.trimEnd('/') ?: "https://cloudsaves.rockstargames.com") + "/cloudsaves/v1"

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun manifest(credentials: RockstarCredentials, titleId: String): RockstarCloudManifest {
        val json = JSONObject(String(call(credentials, Request.Builder().url("$base/$titleId/manifest"))))
        val files = json.optJSONArray("files")
        return RockstarCloudManifest(
            rockstarId = json.optString("rockstarId").ifEmpty { null },
            bytesUsed = json.optLong("bytesUsed", -1).takeIf { it >= 0 },
            files = (0 until (files?.length() ?: 0)).map { i ->
                val f = files!!.getJSONObject(i)
                RockstarCloudFile(
                    f.optString("id"), f.getString("path"), f.optLong("version"), f.optLong("nextVersion"), f.optLong("size"),
                    f.optString("serverLastModifiedUtc").ifEmpty { null }, f.optString("lastHardwareId").ifEmpty { null },
                    f.optString("md5").ifEmpty { null },
                )
            },
        )
    }

    /** Fetches [file]'s blob and unpacks it into [out], checking its size and MD5. */
    fun download(credentials: RockstarCredentials, titleId: String, file: RockstarCloudFile, out: File): RockstarCloudDownload {
        val blob = File(out.path + ".blob")
        try {
            blob.writeBytes(call(credentials, Request.Builder().url("$base/$titleId/files/${file.path}")))
            val plain = RockstarCloudCompression.decompress(blob, out)
            return RockstarCloudDownload(plain.size, plain.md5, file.version, file.serverLastModifiedUtc, file.md5)
        } finally {
            blob.delete()
        }
    }

    /** Packs [save] and posts it as [path]'s next version. */
    fun upload(credentials: RockstarCredentials, titleId: String, path: String, save: File, nextVersion: Long): RockstarCloudPosted {
        val blob = File(save.path + ".blob")
        try {
            val packed = RockstarCloudCompression.compress(save, blob)
            val request = Request.Builder().url("$base/$titleId/files/$path?version=$nextVersion&md5=${packed.md5}")
                .post(blob.asRequestBody("application/octet-stream".toMediaType()))
            val json = JSONObject(String(call(credentials, request)))
            return RockstarCloudPosted(
                json.optLong("version", -1).takeIf { it >= 0 },
                json.optString("path").ifEmpty { null },
                json.optString("serverLastModifiedUtc").ifEmpty { null },
            )
        } finally {
            blob.delete()
        }
    }

    /**
     * Which saves to take from the cloud and which to send, by path: [local] MD5s against the
     * manifest and what was [synced] last. A save both sides changed is a conflict unless
     * [preferLocal] says which wins (true: this device's, false: the cloud's).
     */
    fun plan(local: Map<String, String>, manifest: RockstarCloudManifest, synced: Map<String, RockstarSyncedState>, preferLocal: Boolean?): RockstarCloudPullPlan {
        val remote = manifest.files.associateBy { it.path }
        val download = HashSet<String>()
        val upload = HashSet<String>()
        val conflicts = HashSet<String>()
        val forcedLocal = HashSet<String>()
        for (path in local.keys + remote.keys) {
            val last = synced[path]
            val localChanged = local[path] != null && local[path] != last?.md5
            val remoteChanged = remote[path] != null && remote[path]!!.version != last?.version
            when {
                localChanged && remoteChanged -> when (preferLocal) {
                    true -> { upload += path; forcedLocal += path }
                    false -> download += path
                    null -> conflicts += path
                }
                remoteChanged -> download += path
                localChanged -> upload += path
            }
        }
        return RockstarCloudPullPlan(download, upload, conflicts, forcedLocal)
    }

    private fun call(credentials: RockstarCredentials, request: Request.Builder): ByteArray =
        Net.http.newCall(request.header("Authorization", "SCAUTH val=\"${credentials.scAuthToken}\"").build()).execute().use { response ->
            val body = response.body?.bytes() ?: ByteArray(0)
            if (!response.isSuccessful) {
                val code = runCatching { JSONObject(String(body)).optString("code") }.getOrNull()
                throw RockstarCloudException("Rockstar cloud request failed: HTTP ${response.code}", code, response.code)
            }
            body
        }
}
