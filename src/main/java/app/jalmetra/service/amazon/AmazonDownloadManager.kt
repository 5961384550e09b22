package app.jalmetra.service.amazon

import android.content.Context

import app.jalmetra.data.AmazonGame
import app.jalmetra.data.DownloadInfo
import app.jalmetra.utils.Net

import com.google.protobuf.CodedInputStream
import com.google.protobuf.WireFormat

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject
import org.tukaani.xz.LZMAInputStream

import timber.log.Timber

/**
 * Downloads and installs Amazon games and records the result through [AmazonManager].
 */
@Singleton
class AmazonDownloadManager @Inject constructor(
    private val amazonManager: AmazonManager,
) {
    /** A file of a build: its path, size, SHA-256 (null when the build uses another hash) and hash. */
    data class ManifestFile(val path: String, val size: Long, val sha256: ByteArray?, val hash: ByteArray? = sha256)

    /**
     * Installs [game] into [installDir]: asks Amazon for the build's address, reads its
     * `manifest.proto` and fetches each file that isn't whole yet from `files/<hash>`, checking
     * its SHA-256. Records the install when done.
     */
    suspend fun downloadGame(context: Context, game: AmazonGame, installDir: File, downloadInfo: DownloadInfo): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val credentials = AmazonAuthManager.getStoredCredentials(context).getOrThrow()
                val build = AmazonAuthManager.post(
                    "${AmazonAuthManager.gamingUrl}/api/distribution/v2/public",
                    JSONObject().put("entitlementId", game.entitlementId).put("Operation", "GetGameDownload"),
                    mapOf(
                        "X-Amz-Target" to "com.amazon.animusdistributionservice.external.AnimusDistributionService.GetGameDownload",
                        "x-amzn-token" to credentials.accessToken,
                        "Content-Encoding" to "amz-1.0",
                    ),
                )
                val base = build.getString("downloadUrl").trimEnd('/')
                val files = parseManifest(fetch("$base/manifest.proto"))
                val pending = files.filter { !isComplete(it, installDir) }
                downloadInfo.totalExpectedBytes = pending.sumOf { it.size }
                Timber.tag("Amazon").i("Installing ${game.title}: ${pending.size} of ${files.size} file(s) to fetch")
                for ((index, file) in pending.withIndex()) {
                    if (!downloadInfo.isActive) throw IOException("Download cancelled")
                    val hash = file.hash ?: throw IOException("${file.path} has no hash")
                    val target = File(installDir, file.path).apply { parentFile?.mkdirs() }
                    val digest = fetchTo("$base/files/${hash.joinToString("") { "%02x".format(it) }}", target)
                    if (file.sha256 != null && !digest.contentEquals(file.sha256)) {
                        target.delete()
                        throw IOException("${file.path} failed its SHA-256 check")
                    }
                    downloadInfo.updateBytesDownloaded(target.length())
                    downloadInfo.setProgress((index + 1f) / pending.size)
                    downloadInfo.emitProgressChange()
                }
                amazonManager.saveGame(
                    game.copy(isInstalled = true, installPath = installDir.path, installSize = files.sumOf { it.size }, versionId = build.optString("versionId")),
                )
            }
        }

    private fun isComplete(file: ManifestFile, installDir: File): Boolean {
        val target = File(installDir, file.path)
        return target.isFile && target.length() == file.size &&
            file.sha256?.contentEquals(target.inputStream().use { sha256(it) }) == true
    }

    private fun sha256(input: InputStream, output: OutputStream? = null): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            output?.write(buffer, 0, read)
        }
        return digest.digest()
    }

    private fun fetchTo(url: String, target: File): ByteArray =
        Net.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${response.request.url.encodedPath}")
            val input = response.body?.byteStream() ?: ByteArray(0).inputStream()
            target.outputStream().use { out -> input.use { sha256(it, out) } }
        }

    private fun fetch(url: String): ByteArray =
        Net.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${response.request.url.encodedPath}")
            response.body?.bytes() ?: ByteArray(0)
        }

    companion object {
        /**
         * Reads a `manifest.proto`: a big-endian header length, the header (field 1: compression,
         * whose field 1 is 1 for LZMA), then the manifest: packages (1), each with files (2), each
         * with path (1), size (3) and hash (5: algorithm 1, 0 for SHA-256; value 2).
         */
        fun parseManifest(bytes: ByteArray): List<ManifestFile> {
            val headerSize = ByteBuffer.wrap(bytes, 0, 4).int
            var lzma = false
            fields(CodedInputStream.newInstance(bytes, 4, headerSize)) { field, header ->
                if (field != 1) return@fields false
                fields(header.readBytes().newCodedInput()) { f, compression -> (f == 1).also { if (it) lzma = compression.readUInt64() == 1L } }
                true
            }
            val body = bytes.copyOfRange(4 + headerSize, bytes.size)
            val manifest = if (lzma) LZMAInputStream(body.inputStream()).use { it.readBytes() } else body
            val files = ArrayList<ManifestFile>()
            fields(CodedInputStream.newInstance(manifest)) { field, packages ->
                if (field != 1) return@fields false
                fields(packages.readBytes().newCodedInput()) { f, pkg ->
                    if (f != 2) return@fields false
                    var path = ""
                    var size = 0L
                    var sha256: ByteArray? = null
                    var hash: ByteArray? = null
                    fields(pkg.readBytes().newCodedInput()) { ff, file ->
                        when (ff) {
                            1 -> path = file.readString().replace('\\', '/')
                            3 -> size = file.readInt64()
                            5 -> {
                                var algorithm = 0L
                                var value: ByteArray? = null
                                fields(file.readBytes().newCodedInput()) { hf, hash ->
                                    when (hf) {
                                        1 -> algorithm = hash.readUInt64()
                                        2 -> value = hash.readByteArray()
                                        else -> return@fields false
                                    }
                                    true
                                }
                                sha256 = value.takeIf { algorithm == 0L }
                                hash = value
                            }
                            else -> return@fields false
                        }
                        true
                    }
                    files.add(ManifestFile(path, size, sha256, hash))
                    true
                }
                true
            }
            return files
        }

        /** Walks the fields of [input]; a field that [each] doesn't read (it returns false) is skipped. */
        private inline fun fields(input: CodedInputStream, each: (Int, CodedInputStream) -> Boolean) {
            while (true) {
                val tag = input.readTag()
                if (tag == 0) break
                if (!each(WireFormat.getTagFieldNumber(tag), input)) input.skipField(tag)
            }
        }
    }
}
