package app.jalmetra.service.ubisoft

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Downloads Ubisoft Connect games and assembles the game directory inside
 * [installDir].
 *
 * The install runs in steps:
 *
 *   1. plan against what is installed (`UbisoftInstallPlan`),
 *   2. fetch the remaining pieces into the `.ugpart` files that hold them,
 *   3. rebuild the sequential files by appending their pieces in order,
 *   4. assemble the other files from downloaded pieces and local copies,
 *   5. remove what the new build no longer lists,
 *   6. record what was installed so the next install or update recognises it.
 *
 * Every intermediate file is written as `<name>.ugpart` and only renamed over
 * the real one once complete and full-size. The resumable state holds the
 * pieces already written and the files already renamed into place.
 */
class UbisoftInstaller(
    private val session: UbisoftStoreSession,
    private val http: OkHttpClient,
    private val installDir: File,
    private val parallel: Int = 6,
) {
    private val metaDir = File(installDir, ".jalmetra-ubisoft")
    private val stateFile = File(metaDir, "download-state.json")

    /**
     * The sets are synchronized because pieces in a wave mark themselves fetched concurrently;
     * saveState copies them while holding each set's lock.
     */
    private class State(val manifestId: String, fetched: Collection<String>, done: Collection<String>) {
        /** Pieces already written to their `.ugpart` container. */
        val fetched = Collections.synchronizedSet(HashSet(fetched))

        /** Files already renamed into place. */
        val done = Collections.synchronizedSet(HashSet(done))

        fun markFetched(id: String) {
            fetched.add(id)
        }

        fun markDone(name: String) {
            done.add(name)
        }
    }

    suspend fun install(
        game: UbisoftStoreGame,
        manifestBytes: ByteArray,
        language: String?,
        ownedIds: Set<Long>,
        progress: UbisoftProgress,
    ): UbisoftInstallRecord = withContext(Dispatchers.IO) {
        val manifest = UbisoftManifest.parse(manifestBytes)
        // Fails early on a manifest this installer cannot handle.
        manifest.requireSupported()

        val wanted = manifest.selectFiles(language, ownedIds)
        val installed = installedSelection()
        val state = loadState(game.latestManifest)

        // A file already on disk counts as present when its size matches.
        val plan = UbisoftInstallPlan.build(wanted, installed) { file, size ->
            target(file).let { it.isFile && it.length() == size }
        }
        Timber.i(
            "Ubisoft install %d build %s: %d files to write, %d kept, %d removed, %d pieces (%d bytes)",
            game.productId, game.latestManifest, plan.write.size, plan.keep.size,
            plan.remove.size, plan.fetch.size, plan.downloadBytes,
        )

        // saveState writes into metaDir, so it must exist before any step that saves.
        if (!metaDir.isDirectory && !metaDir.mkdirs()) error("Cannot create ${metaDir.path}")

        try {
            prepareFiles(plan, state)

            // Bytes already fetched by an earlier attempt count toward progress.
            val sequentialFetched = plan.sequential.entries
                .filter { it.key in state.done }
                .sumOf { (_, pieces) -> pieces.sumOf { it.wire() } }
            val alreadyFetched = plan.fetch
                .filter { it.id in state.fetched }
                .sumOf { it.wire() } + sequentialFetched
            progress.total(plan.downloadBytes, alreadyFetched)
            progress.phase(UbisoftProgress.Phase.DOWNLOADING)

            // Fetch the remaining pieces in waves of 30, [parallel] at a time,
            // and write each into its file's `.ugpart` container.
            val downloaded = ConcurrentHashMap<UbisoftSliceCodec.Match, Int>()
            // Pieces of a file already renamed into place are skipped too, even if they were never
            // recorded as fetched.
            val todo = plan.fetch.filterNot { it.id in state.fetched || it.file in state.done }
            for (wave in todo.chunked(30)) {
                coroutineContext.ensureActive()
                val urls = urlsFor(game.productId, manifest, wave)
                // The permits cap concurrent downloads at [parallel] within a wave, and a wave of
                // 30 shares one URL request.
                val slots = Semaphore(parallel)
                coroutineScope {
                    wave.mapIndexed { i, piece ->
                        async(Dispatchers.IO) {
                            slots.withPermit {
                                // urls[i] relies on session.urls answering in the same order as
                                // the paths of the wave were asked for.
                                val decoded = fetchPiece(game.productId, manifest, piece, urls[i])
                                downloaded.merge(decoded.match, 1) { a, b -> a + b }
                                // Each piece opens its own handle and writes only its own offset
                                // range in a container that prepareFiles already sized, so
                                // concurrent pieces of one file never need a shared lock.
                                RandomAccessFile(part(piece.file), "rw").use { f ->
                                    f.seek(piece.offset)
                                    f.write(decoded.bytes)
                                }
                                state.markFetched(piece.id)
                                progress.advance(piece.wire())
                            }
                        }
                    }.awaitAll()
                }
                // Saves are throttled to one every 2 seconds, so a crash can lose up to that much
                // fetched progress; those pieces are simply fetched again.
                saveState(state, force = false)
            }
            if (downloaded.isNotEmpty()) {
                Timber.i("Ubisoft install %d: piece hashes matched %s", game.productId, downloaded)
            }

            // Sequential files are rebuilt from scratch by appending their
            // pieces in order.
            for ((name, pieces) in plan.sequential) {
                if (name in state.done) {
                    // Already complete.
                    continue
                }
                coroutineContext.ensureActive()
                val container = part(name)
                // Appends cannot resume partway, and sequential pieces are never marked fetched,
                // so an unfinished sequential file is always fetched again from its first piece.
                container.delete()
                for (wave in pieces.chunked(30)) {
                    val urls = urlsFor(game.productId, manifest, wave)
                    wave.forEachIndexed { i, piece ->
                        val decoded = fetchPiece(game.productId, manifest, piece, urls[i])
                        container.appendBytes(decoded.bytes)
                        progress.advance(piece.wire())
                    }
                }
                // first() throws when plan.write has no entry for the name.
                finish(name, plan.write.first { it.name == name }.size, state)
            }

            progress.phase(UbisoftProgress.Phase.ASSEMBLING)

            // The other files get their local copies of pieces, then are moved
            // into place.
            for (file in plan.write) {
                // Directories and empty files were created by prepareFiles and never pass through
                // finish.
                if (file.isDir || file.size == 0L || file.name in state.done) {
                    continue
                }
                if (file.name in plan.sequential) continue
                coroutineContext.ensureActive()
                val local = plan.copy[file.name].orEmpty()
                if (local.isNotEmpty()) {
                    // Copy pieces held by other files into this file's container.
                    RandomAccessFile(part(file.name), "rw").use { out ->
                        for ((piece, slice) in local) {
                            // current() reads the source's container while it is unfinished, or
                            // the renamed target once it is done.
                            val bytes = RandomAccessFile(current(piece.file), "r").use { src ->
                                ByteArray(slice.size.toInt()).also {
                                    src.seek(piece.offset)
                                    src.readFully(it)
                                }
                            }
                            out.seek(slice.offset)
                            out.write(bytes)
                        }
                    }
                }
                finish(file.name, file.size, state)
            }
        } catch (error: Throwable) {
            // Keep the progress made so far for a resume.
            runCatching { saveState(state, force = true) }
            throw error
        }

        // Only after everything new is on disk: remove what the build drops.
        for (file in plan.remove) {
            val target = target(file)
            // Files under metaDir are never removed, and only plain files are deleted, never
            // directories.
            if (!target.path.startsWith(metaDir.path) && target.isFile) target.delete()
        }

        // Record the installed build so the next update knows what is here.
        val record = UbisoftInstallRecord(
            productId = game.productId,
            uplayId = game.uplayId,
            manifestId = game.latestManifest,
            language = language,
            gameVersion = manifest.gameVersion,
            installBytes = plan.installBytes,
        )
        File(metaDir, "installed.manifest").writeBytes(manifestBytes)
        File(metaDir, "product.yml").writeText(game.configuration)
        File(metaDir, "install.json").writeText(record.toJson().toString())
        // The state file is deleted last, so an interruption before this point leaves a resumable
        // state for the same build.
        stateFile.delete()

        Timber.i("Ubisoft install %d build %s complete", game.productId, game.latestManifest)
        record
    }

    /** What is installed already, for incremental updates. */
    private fun installedManifest(): UbisoftManifest? = readManifest(installDir)

    private fun record(): UbisoftInstallRecord? = readRecord(installDir)

    /**
     * What is installed already, as the file entries of the recorded language.
     * Empty when nothing is recorded.
     */
    private fun installedSelection(): List<UbisoftManifest.File> {
        val record = record() ?: return emptyList()
        val manifest = installedManifest() ?: return emptyList()
        return manifest.chunks
            .filter { it.language.isEmpty() || it.language.equals(record.language, ignoreCase = true) }
            .flatMap { it.files }
    }

    /** Creates directories and empty files, and sizes each random-access `.ugpart` container. */
    private fun prepareFiles(plan: UbisoftInstallPlan, state: State) {
        val byFile = plan.fetch.groupBy { it.file }
        for (file in plan.write) {
            // Files already renamed into place are left untouched, so a resume does not truncate
            // them.
            if (file.name in state.done) continue
            if (file.isDir) {
                target(file.name).mkdirs()
                continue
            }
            if (file.size == 0L) {
                target(file.name).let {
                    it.parentFile?.mkdirs()
                    it.writeBytes(ByteArray(0))
                }
                continue
            }
            if (file.name in plan.sequential) {
                part(file.name).parentFile?.mkdirs()
                continue
            }
            // Random-access files are assembled in a `.ugpart` of their final size.
            val assembly = part(file.name)
            assembly.parentFile?.mkdirs()
            // Only a container of the exact final size keeps its fetched pieces; any other length
            // drops them from the state below.
            if (assembly.isFile && assembly.length() == file.size) {
                // Already allocated by an earlier attempt.
                continue
            }
            // Anything for this file the state believed was fetched must be
            // fetched again: the bytes it promised are not all here.
            byFile[file.name]?.forEach { state.fetched.remove(it.id) }
            RandomAccessFile(assembly, "rw").use { it.setLength(file.size) }
        }
    }

    /** A finished file is renamed over the real one and recorded. */
    private fun finish(name: String, size: Long, state: State) {
        val part = part(name)
        // A short or oversized container is never moved into place.
        if (part.length() != size) {
            throw IOException("$name: assembled ${part.length()} bytes, the manifest says $size")
        }
        val target = target(name)
        // The old file is deleted first because renameTo does not reliably replace an existing
        // target.
        if (target.exists() && !target.delete()) throw IOException("$name: cannot replace the old file")
        if (!part.renameTo(target)) throw IOException("$name: cannot move the finished file into place")
        state.markDone(name)
        saveState(state, force = false)
    }

    private fun urlsFor(
        productId: Long,
        manifest: UbisoftManifest,
        wave: List<UbisoftPiece>,
    ): List<List<String>> = session.urls(productId, wave.map { manifest.slicePath(it.id) })

    /**
     * Fetch one piece, trying each URL in turn for up to three rounds and
     * asking the session for fresh URLs between rounds.
     */
    private suspend fun fetchPiece(
        productId: Long,
        manifest: UbisoftManifest,
        piece: UbisoftPiece,
        initialUrls: List<String>,
    ): UbisoftSliceCodec.Decoded {
        var urls = initialUrls
        var last: Throwable? = null
        // Each round tries every URL in order before asking for new ones.
        repeat(3) { attempt ->
            coroutineContext.ensureActive()
            for (url in urls) {
                try {
                    return UbisoftSliceCodec.decode(manifest, piece, get(url, piece))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: UbisoftUnsupportedException) {
                    // An unsupported format does not change on retry.
                    throw error
                } catch (error: Exception) {
                    last = error
                }
            }
            // Fresh URLs are requested only between rounds, never after the third one.
            if (attempt < 2) {
                urls = session.urls(productId, listOf(manifest.slicePath(piece.id))).first()
            }
        }
        throw IOException(
            "piece ${piece.id.take(8)} of ${piece.file} could not be downloaded: ${last?.message}",
            last,
        )
    }

    private fun get(url: String, piece: UbisoftPiece): ByteArray {
        val response = http.newCall(Request.Builder().url(url).build()).execute()
        response.use { answer ->
            if (!answer.isSuccessful) throw IOException("HTTP ${answer.code}")
            // The manifest's size caps the download; without one, 256 MiB.
            val cap = piece.downloadSize.takeIf { it > 0 } ?: 268_435_456L
            val body = answer.body ?: throw IOException("empty answer")
            val length = body.contentLength()
            // contentLength() is -1 when the length is unknown, which passes here; the read loop
            // below still enforces the cap.
            if (length > cap) throw IOException("piece is larger than the manifest says")
            return body.byteStream().use { stream ->
                val out = ByteArrayOutputStream(
                    if (piece.downloadSize in 1L..268_435_456L) piece.downloadSize.toInt() else 1 shl 20,
                )
                val buffer = ByteArray(65536)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (out.size() + read > cap) {
                        throw IOException("piece is larger than the manifest says")
                    }
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
        }
    }

    private fun target(name: String): File = inInstallDir(File(installDir, name), name)

    private fun part(name: String): File = inInstallDir(File(installDir, "$name.ugpart"), name)

    /** Manifest names are relative to [installDir] and must resolve inside it. */
    private fun inInstallDir(file: File, name: String): File {
        val base = installDir.toPath().toAbsolutePath().normalize()
        // Normalizing resolves ".." segments, so a name such as "../x" is rejected instead of
        // escaping.
        if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
            throw IOException("$name: path leaves the install directory")
        }
        return file
    }

    /** The live copy of a file: its container while unfinished, the target once done. */
    private fun current(name: String): File = part(name).takeIf { it.isFile } ?: target(name)

    /**
     * Bytes counted on the wire: downloadSize when positive, otherwise size, with negatives
     * treated as 0. For example, downloadSize 0 and size 4096 count 4096.
     */
    private fun UbisoftPiece.wire(): Long = downloadSize.takeIf { it > 0 } ?: size.coerceAtLeast(0)

    private fun loadState(manifestId: String): State {
        val saved = stateFile.takeIf { it.isFile }?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
        // State saved for a different build is discarded, and the install starts from nothing.
        return if (saved != null && saved.optString("manifestId") == manifestId) {
            State(manifestId, saved.loadStateList("fetched"), saved.loadStateList("done"))
        } else {
            State(manifestId, emptyList(), emptyList())
        }
    }

    private fun JSONObject.loadStateList(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        return List(array.length()) { array.getString(it) }
    }

    /**
     * Volatile because waves and finish save from different threads.
     */
    @Volatile
    private var lastSave = 0L

    private fun saveState(state: State, force: Boolean = true) {
        val now = System.currentTimeMillis()
        if (!force && now - lastSave < 2_000) return
        lastSave = now
        val json = JSONObject()
            .put("manifestId", state.manifestId)
            .put("fetched", JSONArray(synchronized(state.fetched) { state.fetched.toList() }))
            .put("done", JSONArray(synchronized(state.done) { state.done.toList() }))
        val temporary = File(metaDir, "${stateFile.name}.tmp")
        temporary.writeText(json.toString())
        // If the rename fails because the old file is in the way, it is deleted and the rename is
        // retried. No state file exists between those two steps.
        if (!temporary.renameTo(stateFile)) {
            stateFile.delete()
            temporary.renameTo(stateFile)
        }
    }

    companion object {

        /**
         * These readers return null when the file is missing or does not parse.
         */
        fun readManifest(installDir: File): UbisoftManifest? =
            File(installDir, ".jalmetra-ubisoft/installed.manifest").takeIf { it.isFile }
                ?.let { runCatching { UbisoftManifest.parse(it.readBytes()) }.getOrNull() }

        fun readConfig(installDir: File): UbisoftProductConfig? =
            File(installDir, ".jalmetra-ubisoft/product.yml").takeIf { it.isFile }
                ?.let { runCatching { UbisoftProductConfig.parse(it.readText()) }.getOrNull() }

        fun readRecord(installDir: File): UbisoftInstallRecord? =
            File(installDir, ".jalmetra-ubisoft/install.json").takeIf { it.isFile }
                ?.let { runCatching { UbisoftInstallRecord.fromJson(JSONObject(it.readText())) }.getOrNull() }
    }
}
