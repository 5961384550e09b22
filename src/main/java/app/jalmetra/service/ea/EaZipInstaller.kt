package app.jalmetra.service.ea

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * Installs a game from a zip archive on a server by fetching each entry with HTTP range requests,
 * using the archive's own central directory instead of downloading and unzipping the whole archive.
 * Finished entries are recorded in a `.gn_ea_install_state` file in the install directory, so an
 * interrupted install resumes where it left off.
 *
 * Each entry is downloaded into a `.gnpart` file, inflated, and its size and CRC32 checked before it is
 * moved into place. Several entries are fetched in parallel.
 */
internal object EaZipInstaller {

    /** HTTP/1.1 only. */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The transfer for one game install: what is done and what is left. */
    class Plan(
        val entries: List<EaZip.Entry>,
        val pending: List<EaZip.Entry>,
        /** Bytes of `pending` already on disk as partial downloads. */
        val partialBytes: Long = 0L,
    ) {
        /** Bytes still to download to bring the pending entries onto the disk. */
        val pendingBytes: Long =
            pending.sumOf { it. compressedSize } - partialBytes

        /** Bytes the game occupies once installed */
        private val installBytes: Long =
            entries.filterNot { it. isDirectory }.sumOf { it.uncompressedSize }
    }

    /**
     * Reads the zip index out of the archive and works out which entries still need to be fetched
     * into [installDir].
     */
    suspend fun plan(url: String, installDir: File): Plan = withContext(Dispatchers.IO) {
        val length = contentLength(url)
        val tailSize = 64 * 1024L
        // Archives smaller than 64 KiB are fetched whole from offset 0.
        var tail = rangeBytes(url, max(0L, length - tailSize), length)
        // When the central directory starts before the fetched tail, fetch the missing bytes in front of it.
        var parsed = EaZip.parseTail(tail, length)
        while (parsed is EaZip.TailResult.NeedFrom) {
            // Fetch only the bytes just in front of what is already held and prepend them. For
            // example, with a length of 1,000,000, a held tail of 65,536 and a needed offset of
            // 900,000, this fetches 900,000 up to 934,464.
            tail = rangeBytes(url, parsed.offset, length - tail.size) + tail
            parsed = EaZip.parseTail(tail, length)
        }
        val entries = (parsed as EaZip.TailResult.Entries).entries

        val state = readState(installDir)
        val pending = entries.filter { entry ->
            if (entry.isDirectory) return@filter false
            if (!EaZip.isSafeName(entry.name)) {
                Timber.w("EA install: skipping unsafe zip entry %s", entry.name)
                return@filter false
            }
            val target = target(installDir, entry)
            // An entry counts as landed only when its recorded CRC matches and the target file has
            // the expected size. Anything else is fetched again.
            !(state?.get(entry.name) == entry.crc32 &&
                    target.isFile &&
                    target.length() == entry.uncompressedSize)
        }
        // Each part is capped at its entry's compressed size because `fetchEntry` deletes longer
        // parts, so they contribute no reusable bytes.
        Plan(entries, pending, pending.sumOf { min(partFile(target(installDir, it)).length(), it.compressedSize) })
    }

    suspend fun install(
        plan: Plan,
        installDir: File,
        url: String,
        refreshUrl: suspend () -> String,
        onBytes: (Long) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            ensureDir(installDir)
            // Directory entries are created before any file is fetched.
            for (entry in plan.entries) {
                if (entry.isDirectory && EaZip.isSafeName(entry.name)) {
                    ensureDir(target(installDir, entry))
                }
            }

            // Start from the saved state so that entries landed in earlier runs stay recorded when
            // the file is rewritten.
            val state = readState(installDir) ?: LinkedHashMap()
            val stateLock = Any()
            val urlLock = Mutex()
            var currentUrl = url
            // At most six entries are fetched at once.
            val semaphore = Semaphore(6)
            var lastStateWrite = 0L

            suspend fun usableUrl(): String = urlLock.withLock { currentUrl }

            suspend fun freshUrl(used: String): String =
                urlLock.withLock {
                    // Another worker may have already rolled over the URL since `used` was given to us.
                    if (currentUrl == used) currentUrl = refreshUrl()
                    currentUrl
                }

            try {
                coroutineScope {
                    // Every pending entry gets its own async, and the semaphore bounds how many
                    // run. A failure in one cancels the rest through `coroutineScope`.
                    plan.pending.map { entry ->
                        async {
                            semaphore.withPermit {
                                if (!EaZip.isSafeName(entry.name)) {
                                    Timber.w("EA install: skipping unsafe zip entry %s", entry.name)
                                    return@withPermit
                                }
                                val target = target(installDir, entry)
                                if (entry.isDirectory) {
                                    ensureDir(target)
                                    return@withPermit
                                }

                                fetchEntry(entry, target, { usableUrl() }, { freshUrl(it) }, onBytes)
                                synchronized(stateLock) {
                                    state[entry.name] = entry.crc32
                                    val now = System.currentTimeMillis()
                                    // State is written at most every two seconds, or at once after
                                    // any entry of 64 MiB or more, so a large finished entry is
                                    // not lost to an interruption.
                                    if (now - lastStateWrite >= 2000 || entry.compressedSize >= 64L * 1024 * 1024) {
                                        writeState(installDir, state)
                                        lastStateWrite = now
                                    }
                                }
                            }
                        }
                    }.awaitAll()
                }
            } finally {
                // Record the entries that have landed even when the install fails or is cancelled.
                synchronized(stateLock) {
                    writeState(installDir, state)
                }
            }
        }
    }

    /**
     * Downloads one entry into its `.gnpart` file, resuming from what is already there, then verifies
     * and publishes it. Gives up after five tries; a URL the server rejects is refreshed before the next try.
     * `onBytes` is called with every chunk written to the part file.
     */
    private suspend fun fetchEntry(
        entry: EaZip.Entry,
        target: File,
        usableUrl: suspend () -> String,
        freshUrl: suspend (failed: String) -> String,
        onBytes: (Long) -> Unit,
    ) {
        target.parentFile?.let { ensureDir(it) }
        // Empty entries are created directly with no range request, since a zero-length range
        // cannot be expressed.
        if (entry.uncompressedSize == 0L) {
            FileOutputStream(target).close()
            return
        }
        // 0 = stored, 8 = deflated
        if (entry.method != 0 && entry.method != 8) {
            throw IOException("zip entry ${entry.name} uses unsupported compression method ${entry.method}")
        }
        if (entry.dataOffset < 0) throw IOException("zip entry ${entry.name} has no known data offset")

        val part = partFile(target)
        // A part longer than the entry cannot be a prefix of its data, so it is dropped and
        // fetched from the start.
        if (part.length() > entry.compressedSize) part.delete()

        // A part that fails its check is discarded and fetched once more; a second failure gives up.
        var verifyAttempts = 0
        var lastError: IOException? = null
        for (attempt in 1..5) {
            coroutineContext.ensureActive()
            val used = usableUrl()
            try {
                fetchRaw(entry, used, part, onBytes)
                try {
                    extract(entry, part, target)
                    return
                } catch (e: IOException) {
                    Timber.w(e, "EA install: %s did not check out, fetching it again", entry.name)
                    lastError = e
                    // Take the discarded bytes back off the progress total before fetching again.
                    onBytes(-part.length())
                    part.delete()
                    // The first check failure retries, and the second gives up. Both failures also
                    // use up tries.
                    if (verifyAttempts++ == 0) continue
                    break
                }
            } catch (e: UrlExpiredException) {
                lastError = e
                freshUrl(used)
            } catch (e: IOException) {
                // A cancelled call surfaces from `execute()` as an `IOException`. This rethrows
                // the cancellation instead of treating it as a failed try.
                coroutineContext.ensureActive()
                Timber.w(e, "EA install: %s failed (try %d of %d)", entry.name, attempt, 5)
                lastError = e
                if (attempt == 5) break
                // The backoff grows linearly: 1 s, 2 s, 3 s, then 4 s.
                delay(attempt * 1000L)
            }
        }
        throw IOException("zip entry ${entry.name} failed after 5 tries", lastError)
    }

    private suspend fun fetchRaw(
        entry: EaZip.Entry,
        url: String,
        part: File,
        onBytes: (Long) -> Unit,
    ) {
        val have = part.length()
        // A part that is already complete goes straight to verification.
        if (have >= entry.compressedSize) return
        // `to` is exclusive, and `rangeRequest` subtracts one. For example, a data offset of 1000,
        // a compressed size of 500 and 200 bytes held give `bytes=1200-1499`.
        val from = entry.dataOffset + have
        val to = entry.dataOffset + entry.compressedSize
        val call = client.newCall(rangeRequest(url, from, to))
        withCancellableCall(call) {
            call.execute().use { response ->
                checkRange(response, from, to)
                var received = have
                // The file is opened in append mode so a resumed download continues after the
                // bytes already held.
                FileOutputStream(part, true).use { out ->
                    response.body!!.byteStream().use { input ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // A server that sends past the requested end would corrupt the part,
                            // so the transfer stops before writing.
                            if (received + read > entry.compressedSize) {
                                throw IOException("zip entry ${entry.name} got more bytes than requested")
                            }
                            out.write(buffer, 0, read)
                            received += read
                            onBytes(read.toLong())
                        }
                    }
                }
                if (received != entry.compressedSize) {
                    throw IOException("zip entry ${entry.name} got $received of ${entry.compressedSize} bytes")
                }
            }
        }
    }

    internal fun extract(entry: EaZip.Entry, part: File, file: File) {
        val crc = CRC32()
        val size = longArrayOf(0)
        fun verify() {
            if (size[0] != entry.uncompressedSize) {
                throw IOException("zip entry ${entry.name} is ${size[0]} bytes, expected ${entry.uncompressedSize}")
            }
            if (crc.value != entry.crc32) throw IOException("zip entry ${entry.name} failed its CRC32 check")
        }
        fun consume(buffer: ByteArray, count: Int) {
            size[0] += count
            // Inflation stops as soon as output exceeds the declared size, so disk use never goes
            // past what the index claims.
            if (size[0] > entry.uncompressedSize) {
                throw IOException("zip entry ${entry.name} inflates past its size")
            }
            crc.update(buffer, 0, count)
        }

        // A stored entry's part is already the file content, so after the checks it is renamed
        // into place with no copy.
        if (entry.method == 0) {
            val buffer = ByteArray(256 * 1024)
            part.inputStream().use { input ->
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    consume(buffer, count)
                }
            }
            verify()
            replaceWith(file, part)
            return
        }

        // Inflate into a temporary file and move it into place only once size and CRC check out.
        val output = File(file.path + ".gnout")
        val input = ByteArray(256 * 1024)
        val buffer = ByteArray(256 * 1024)
        // `nowrap` reads raw deflate data, which is how zip stores it, with no zlib header or
        // trailer.
        val inflater = Inflater(true)

        fun drain(stream: BufferedOutputStream) {
            while (!inflater.finished()) {
                val count = try {
                    inflater.inflate(buffer)
                } catch (e: DataFormatException) {
                    throw IOException("zip entry ${entry.name} has corrupt deflate data", e)
                }
                if (count > 0) {
                    consume(buffer, count)
                    stream.write(buffer, 0, count)
                } else if (inflater.needsInput()) {
                    return
                } else if (inflater.needsDictionary()) {
                    throw IOException("zip entry ${entry.name} needs a preset dictionary")
                }
            }
        }

        try {
            BufferedOutputStream(output.outputStream(), buffer.size).use { out ->
                part.inputStream().use { input2 ->
                    while (!inflater.finished()) {
                        val count = input2.read(input)
                        if (count < 0) break
                        inflater.setInput(input, 0, count)
                        drain(out)
                    }
                    // A raw deflate stream may need one extra dummy byte before the inflater reports its end.
                    if (!inflater.finished()) {
                        inflater.setInput(byteArrayOf(0))
                        drain(out)
                    }
                }
                if (!inflater.finished()) {
                    throw IOException("zip entry ${entry.name} has a truncated deflate stream")
                }
            }
            verify()
            replaceWith(file, output)
            // The part is removed only after the inflated file is in place. On any failure, the
            // `finally` removes the leftover `.gnout`.
            part.delete()
        } finally {
            inflater.end()
            if (output.exists()) output.delete()
        }
    }

    private fun replaceWith(target: File, source: File) {
        // `File.renameTo` is not guaranteed to overwrite an existing file, so the old one is
        // removed first.
        if (target.exists() && !target.delete()) throw IOException("cannot replace ${target.path}")
        if (!source.renameTo(target)) throw IOException("cannot move ${source.path} to ${target.path}")
    }

    /**
     * Runs `block` while a watcher cancels `call` as soon as the surrounding coroutine is cancelled,
     * since a blocking `execute()` does not notice coroutine cancellation on its own.
     */
    private suspend fun <T> withCancellableCall(call: Call, block: suspend () -> T): T = coroutineScope {
        // This child runs until it is cancelled. Without `watcher.cancel()` below,
        // `coroutineScope` would never return.
        val watcher = launch {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            block()
        } finally {
            watcher.cancel()
        }
    }

    /**
     * Get the size of the content in bytes from a HEAD request.
     */
    private fun contentLength(url: String): Long {
        // Identity encoding keeps OkHttp from negotiating gzip, so Content-Length and byte ranges
        // refer to the raw archive bytes.
        val request = Request.Builder().url(url).head().header("Accept-Encoding", "identity").build()
        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403 || response.code == 410) {
                throw UrlExpiredException(response.code)
            }
            if (!response.isSuccessful) throw IOException("HEAD of the game archive failed with HTTP ${response.code}")
            return response.header("Content-Length")?.toLongOrNull()
                ?.takeIf { it > 0 }
                ?: throw IOException("game archive has no content length")
        }
    }

    /** Fetch an exact byte range from the archive. */
    private fun rangeBytes(url: String, from: Long, to: Long): ByteArray {
        client.newCall(rangeRequest(url, from, to)).execute().use { response ->
            checkRange(response, from, to)
            val bytes = response.body!!.bytes()
            if (bytes.size.toLong() != to - from) throw IOException("range $from-$to returned ${bytes.size} bytes")
            return bytes
        }
    }

    private fun rangeRequest(url: String, from: Long, to: Long): Request =
        Request.Builder().url(url).header("Range", "bytes=$from-${to - 1}")
            .header("Accept-Encoding", "identity").build()

    private fun checkRange(response: Response, from: Long, to: Long) {
        if (response.code == 401 || response.code == 403 || response.code == 410) {
            throw UrlExpiredException(response.code)
        }
        if (response.code != 206) {
            throw IOException("range $from-${to - 1} answered HTTP ${response.code} instead of 206")
        }
        // A missing or unparseable Content-Range is accepted. Only a range starting somewhere
        // other than `from` is rejected.
        val startOfRange = response.header("Content-Range")
            ?.let { Regex("""bytes\s+(\d+)-""").find(it)?.groupValues?.get(1)?.toLongOrNull() }
        if (startOfRange != null && startOfRange != from) {
            throw IOException("range $from-${to - 1} answered ${response.header("Content-Range")}")
        }
    }

    private fun partFile(target: File) = File(target.path + ".gnpart")

    internal fun target(installDir: File, entry: EaZip.Entry) =
        File(installDir, entry.name.replace('\\', '/').trimEnd('/'))

    private fun ensureDir(dir: File) {
        // `mkdirs` returns false when the directory already exists, so that case is checked
        // separately.
        if (!dir.mkdirs() && !dir.isDirectory) throw IOException("cannot create ${dir.path}")
    }

    /** CRC of landed entries, or `null` when there is no install state yet or it cannot be read. */
    private fun readState(installDir: File): MutableMap<String, Long>? {
        val file = File(installDir, STATE_FILE)
        if (!file.isFile) return null
        return try {
            // The state maps each entry name to the CRC32 it had when it landed.
            val json = JSONObject(file.readText())
            LinkedHashMap<String, Long>().apply { for (key in json.keys()) put(key, json.getLong(key)) }
        } catch (e: Exception) {
            Timber.w(e, "EA install: unreadable install state, starting over")
            null
        }
    }

    private fun writeState(installDir: File, state: Map<String, Long>) {
        val json = JSONObject()
        for ((name, crc) in state) json.put(name, crc)
        val temp = File(installDir, "$STATE_FILE.tmp")
        temp.writeText(json.toString())
        val destination = File(installDir, STATE_FILE)
        // Writing to a temporary file and renaming replaces the state whole. If the rename fails,
        // the old file is deleted and the rename tried once more.
        if (!temp.renameTo(destination)) {
            destination.delete()
            if (!temp.renameTo(destination)) throw IOException("cannot write ${destination.path}")
        }
    }

    /**
     * The server rejected the download URL; the caller refreshes it before trying again.
     */
    private class UrlExpiredException(code: Int) : IOException("download URL rejected with HTTP $code")

    /**
     * The file name starts with a dot, and no entry's CRC is stored under it, since the state only
     * holds entry names.
     */
    private const val STATE_FILE = ".gn_ea_install_state"
}
