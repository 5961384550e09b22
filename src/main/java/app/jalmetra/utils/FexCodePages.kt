package app.jalmetra.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.CodePageApi
import app.jalmetra.data.GameSource
import com.caltania.container.Container
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

// Code page client: after a session, the PE images FEX ran are found through
// the code maps, each candidate image is read from the container, and the
// pages the server asks for are uploaded. The install's program file list is
// reported alongside.
object FexCodePages {

    // Runs after the session has stopped. Gated on the capture preference,
    // on the game not being a custom one, and on an unmetered connection.
    fun uploadAfterSession(context: Context, container: Container, containerId: String, snapshot: Snapshot?) {
        if (snapshot == null || !FexCodeMaps.captureEnabled(context, container)) return
        val store = ContainerUtils.extractGameSourceFromContainerId(containerId)
        if (store == GameSource.CUSTOM_GAME) return
        if (!isUnmetered(context)) return

        val metaFile = File(container.rootDir, ".jalmetra/fex-codepages.json")
        val meta = readState(metaFile)
        // The merged paths are also saved into the state, so images from earlier sessions are
        // considered again.
        val known = withKnownPaths(snapshot, meta, FexCodeCaches.imagePaths(container))
        val sentBlocks = FexCodeMaps.sentBlocksFile(container)
        val offsets = withSentBlocks(known, sentBlocks)

        val images = linkedMapOf<String, Candidate>()
        for ((tag, path) in known.paths) {
            val host = hostFile(container.rootDir, container.drives, path) ?: continue
            val name = FexCodeCaches.imageName(path).lowercase()
            // An image without recorded offsets still gets an empty array, so its headers and
            // exception table can be offered.
            val candidate = runCatching { plan(host, name, offsets[tag] ?: intArrayOf(), meta) }
                .onFailure { Timber.tag("FexCodePages").w(it, "Could not read $name for code pages") }
                .getOrNull() ?: continue
            // Images are keyed by code hash: the same image at several paths is read once, and the
            // first path wins.
            images.putIfAbsent(candidate.codeSha256, candidate)
        }
        // Pruning runs after planning so hashes just computed for existing files are kept.
        pruneHashes(meta)

        // The program file list is offered only when the container keeps the
        // game on an A: drive host folder.
        val programs = ContainerUtils.getADrivePath(container.drives)?.let { File(it) }
            ?.takeIf { it.isDirectory }
            ?.let { runCatching { programList(it, container.executablePath, meta) }
                .onFailure { error -> Timber.tag("FexCodePages").w(error, "Could not list the game's program files") }
                .getOrNull() }

        val offering = dedupe(images.values.toList())
        if (offering.isEmpty() && programs == null) {
            // The run offers nothing, yet the state still gains new paths and hashes.
            writeState(metaFile, meta) // paths and hashes are still worth keeping
            Timber.tag("FexCodePages").i("Code pages for ${container.id}: ${images.size} images considered, nothing new to offer")
            return
        }

        val base = JSONObject()
            .put("store", store.name)
            .put("gameId", runCatching { ContainerUtils.extractGameIdFromContainerId(containerId) }.getOrDefault(0).toString())
            .put("installId", meta.installId)
        val totals = Totals(images.size)
        // The state is saved and the totals logged whether or not sending completes.
        try { send(context, base, meta, metaFile, offering, programs, totals) } finally {
            // Writing in finally keeps the held pages recorded so far even when sending throws.
            writeState(metaFile, meta)
            Timber.tag("FexCodePages").i(
                "Code pages for ${container.id}: ${totals.considered} images considered, ${totals.units} units, " +
                    "${totals.offered} pages offered, ${totals.needed} needed, ${totals.uploaded} uploaded, ${totals.bytes} B sent" +
                    (totals.programFiles?.let { ", build list sent ($it files)" } ?: ""),
            )
        }
    }

    private class Totals(val considered: Int) {
        var units = 0
        var offered = 0
        var needed = 0
        var uploaded = 0
        var bytes = 0L
        // null until the server answers the program file list
        var programFiles: Int? = null
    }

    // The lookup rounds, then the uploads of the needed pages. The state is
    // saved after every answered lookup and every accepted upload; any failure
    // ends the whole run.
    private fun send(
        context: Context,
        base: JSONObject,
        state: State,
        metaFile: File,
        offering: List<Candidate>,
        programs: ProgramList?,
        totals: Totals,
    ) {
        // Unit ids shared by several images are counted once.
        val units = offering.flatMap { candidate -> candidate.units.map { it.id } }.distinct()
        totals.units = units.size
        totals.offered = offering.sumOf { it.offered }
        val needs = linkedMapOf<String, ByteArray>()
        for ((index, batch) in lookupBatches(offering, programs).withIndex()) {
            // The preference is checked again before each round.
            if (!PrefManager.fexCodeMapUploadEnabled) return // toggled off mid-flight
            // Only the first request carries the program file list; it is
            // dropped when the body would be over the size cap.
            val withPrograms = if (index == 0) programs else null
            var body = lookupBody(base, batch, withPrograms)
            var attached = withPrograms
            // The size cap is measured on the UTF-8 bytes of the serialized body.
            if (withPrograms != null && body.toString().toByteArray().size > MAX_LOOKUP_BYTES) {
                Timber.tag("FexCodePages").i("Program file list not sent: the lookup would be over $MAX_LOOKUP_BYTES bytes")
                // With an empty batch the program list was the only content, so there is nothing
                // left to send.
                if (batch.isEmpty()) return // nothing else left to send
                body = lookupBody(base, batch, null)
                attached = null
            }
            when (val answered = CodePageApi.lookup(body)) {
                is ApiResult.Success -> {
                    // The file count is recorded only when the answer carries a build id.
                    if (attached != null && applyProgramAnswer(state, attached, answered.data)) {
                        totals.programFiles = attached.files.size
                    }
                    val batchNeeds = if (batch.isEmpty()) emptyMap() else applyLookup(state, batch, answered.data)
                    // An unreadable answer ends the run before the state is written for this
                    // round.
                    if (batchNeeds == null) {
                        Timber.tag("FexCodePages").w("Code page lookup answer unreadable")
                        return
                    }
                    writeState(metaFile, state)
                    // Only units with at least one needed page are queued for upload.
                    batchNeeds.forEach { (unitId, need) -> if (countBits(need) > 0) needs[unitId] = need }
                }
                is ApiResult.HttpError -> {
                    Timber.tag("FexCodePages").w("Code page lookup rejected: HTTP ${answered.code} ${answered.message}")
                    return
                }
                is ApiResult.NetworkError -> {
                    Timber.tag("FexCodePages").w("Code page lookup failed: ${answered.exception.message}")
                    return
                }
            }
        }
        totals.needed = needs.values.sumOf { countBits(it) }

        // Uploads follow the whole lookup; each gzip blob is a temp file in
        // the cache directory, deleted right after its transfer.
        val sources = HashMap<String, Pair<Candidate, CodeUnit>>()
        for (candidate in offering) {
            // The first image listing a unit is its source, which matches the owner dedupe chose.
            for (offer in candidate.units) sources.putIfAbsent(offer.id, candidate to offer.unit)
        }
        for ((unitId, need) in needs) {
            val (candidate, unit) = sources[unitId] ?: continue
            RandomAccessFile(candidate.file, "r").use { file ->
                // Needed pages go up in chunks of at most PAGE_CHUNK pages;
                // each accepted chunk is recorded as held right away.
                for (chunk in pagesOf(need, unit.pageCount).asList().chunked(PAGE_CHUNK)) {
                    if (!PrefManager.fexCodeMapUploadEnabled) return
                    val chunkPages = chunk.toIntArray()
                    val blob = File.createTempFile("codepages-", ".gz", context.cacheDir)
                    try {
                        val sha256 = writeBlob(file, unit, chunkPages, blob)
                        // The base is copied through its text so each upload gets its own header
                        // object.
                        val header = JSONObject(base.toString())
                            .put("unitId", unitId)
                            .put("rva", unit.rva)
                            .put("rawSize", unit.rawSize)
                            .put("pageCount", chunkPages.size)
                            .put("sha256", sha256)
                        // Counted before the answer, so bytes of rejected and failed uploads are
                        // included too.
                        totals.bytes += blob.length()
                        when (val uploaded = CodePageApi.upload(header, blob)) {
                            is ApiResult.Success -> {
                                // Only the pages of this chunk are marked held, so an interrupted
                                // run resumes from the first chunk not yet accepted.
                                state.addHeld(unitId, bitmapOf(chunkPages, unit.pageCount))
                                writeState(metaFile, state)
                                totals.uploaded += chunkPages.size
                            }
                            is ApiResult.HttpError -> {
                                Timber.tag("FexCodePages")
                                    .w("Code pages of ${candidate.name} rejected: HTTP ${uploaded.code} ${uploaded.message}")
                                return
                            }
                            is ApiResult.NetworkError -> {
                                Timber.tag("FexCodePages")
                                    .w("Code pages of ${candidate.name} not uploaded: ${uploaded.exception.message}")
                                return
                            }
                        }
                    } finally {
                        blob.delete()
                    }
                }
            }
        }
    }

    // -- Selection & dedup -----------------------------------------------

    // One executable image picked for the session.
    class Candidate(
        val file: File,
        val name: String,
        val pe: PeImage,
        val codeSha256: String,
        val units: List<UnitOffer>,
    ) {
        val offered: Int get() = units.sumOf { it.offered }
    }

    // The headers or one section with raw data: the granularity pages are
    // offered and uploaded at.
    class CodeUnit(val section: Int, val rva: Long, val rawSize: Long, val rawPointer: Long) {
        /**
         * Rounded up to whole 4 KiB pages: a rawSize of 5000 gives 2.
         */
        val pageCount get() = ((rawSize + 4095) / 4096).toInt()
    }

    // The same unit can appear in several images; its pages are offered once,
    // combined, in the first image that has it, and as zeros everywhere else.
    internal fun dedupe(candidates: List<Candidate>): List<Candidate> {
        val wanted = HashMap<String, ByteArray>()
        val owner = HashMap<String, Int>()
        for ((fileIndex, candidate) in candidates.withIndex()) {
            for (offer in candidate.units) {
                // The bitmaps of one unit id are ORed across images, and the first image holding
                // the id becomes its owner.
                wanted[offer.id] = or(wanted[offer.id] ?: ByteArray(0), offer.offer)
                owner.putIfAbsent(offer.id, fileIndex)
            }
        }
        return candidates
            .mapIndexedNotNull { fileIndex, candidate ->
                val units = candidate.units.map { offer ->
                    UnitOffer(
                        offer.unit,
                        offer.id,
                        if (owner[offer.id] == fileIndex) wanted.getValue(offer.id) else ByteArray(offer.offer.size),
                    )
                }.takeIf { it.isNotEmpty() }
                units?.let { Candidate(candidate.file, candidate.name, candidate.pe, candidate.codeSha256, it) }
            }
    }

    // A unit with the bitmap of the pages offered for it.
    class UnitOffer(val unit: CodeUnit, val id: String, val offer: ByteArray) {
        val offered: Int get() = countBits(offer)
    }

    // Image paths by tag, and the sorted code offsets seen per tag.
    class Snapshot(internal val paths: Map<Long, String>, internal val offsets: Map<Long, IntArray>)

    // Reads the session's code map files (at most 40 MiB each): code offsets
    // per image tag, and the paths of the candidate images.
    internal fun collect(dir: File): Snapshot {
        val paths = HashMap<Long, String>()
        val offsets = HashMap<Long, FexCodeCaches.Offsets>()
        for (file in (dir.listFiles { it.isFile && it.name.endsWith(".bin") } ?: emptyArray())
            .filter { it.length() <= MAX_CODEMAP_BYTES }) {
            runCatching { file.readBytes() }.getOrNull()?.let { bytes -> FexCodeMaps.forEachRecord(bytes) { tag, kind, record ->
                if (tag != -1L) {
                    offsets.getOrPut(tag) { FexCodeCaches.Offsets() }.add(kind)
                } else if (kind == -1) {
                    val path = FexCodeCaches.recordPath(record)
                    // Records with tag -1 and kind -1 carry a path. The image tag it names is the
                    // little-endian long at bytes 12 to 19 of the record.
                    if (isCandidatePath(path)) paths[ByteBuffer.wrap(record, 12, 8).order(ByteOrder.LITTLE_ENDIAN).long] = path
                }
            } }
        }
        /**
         * Only tags with a known path are kept; offsets for any other tag are dropped here.
         */
        return Snapshot(paths, paths.keys.associateWith { offsets[it]?.sortedDistinct() ?: intArrayOf() })
    }

    fun collect(context: Context, container: Container): Snapshot? =
        if (!FexCodeMaps.captureEnabled(context, container)) null
        else runCatching { collect(FexCodeMaps.codeMapDir(container)) }
            .onFailure { Timber.tag("FexCodePages").w(it, "Could not read the session's code maps") }
            .getOrNull()

    internal fun isCandidatePath(path: String): Boolean {
        val path = path.replace('/', '\\').lowercase()
        if (FexCodeCaches.isWineBuiltin(path)) return false
        // Images under temp folders are not offered.
        if (path.contains("\\temp\\") || path.contains("\\tmp\\")) return false
        // Steam's own files are skipped while game files under steamapps still count.
        if (path.contains("\\steam\\") && !path.contains("\\steamapps\\")) return false
        return true
    }

    // Maps a Windows drive path of the session to the existing host file in
    // the container, or null.
    internal fun hostFile(containerRoot: File, drives: String?, path: String): File? {
        // The NT prefixes "\??\" and "\\?\" are stripped so both spellings reach the drive letter
        // check.
        val drivePath = path.replace('/', '\\').removePrefix("\\??\\").removePrefix("\\\\?\\")
        // Needs a drive letter, a colon, a backslash and at least one more character.
        if (drivePath.length < 4 || !drivePath[0].isLetter() || drivePath[1] != ':' || drivePath[2] != '\\') return null
        val letter = drivePath[0].lowercaseChar()
        // The drive is looked up in the wine dosdevices link first, then drive_c for C:, then the
        // container's drive list.
        val file = File(containerRoot, ".wine/dosdevices/$letter:").takeIf { it.exists() }
            ?: File(containerRoot, ".wine/drive_c").takeIf { letter == 'c' && it.isDirectory }
            ?: drives?.let { raw ->
                Container.drivesIterator(raw).firstOrNull { it[0].equals(letter.toString(), ignoreCase = true) }?.let { File(it[1]) }
            }
            ?: return null
        return RedistPaths.resolve(file, drivePath.substring(3))?.takeIf { it.isFile }
    }

    // -- Program file list -----------------------------------------------

    class ProgramFile(val path: String, val file: File, val size: Long, val modified: Long)

    // The PE header fields reported for one program file.
    class ProgramHeader(
        val timeDateStamp: Long, val sizeOfImage: Long, val machine: Int,
        val imageBase: String, val characteristics: Int, val dllCharacteristics: Int,
    )

    class ProgramEntry(val path: String, val size: Long, val header: ProgramHeader?)

    class ProgramList(val fingerprint: String, private val mainExe: String?, val files: List<ProgramEntry>) {
        fun json(): JSONObject {
            val files = JSONArray()
            for (entry in this.files) {
                files.put(JSONObject().put("path", entry.path).put("size", entry.size).apply {
                    entry.header?.let {
                        put("timeDateStamp", it.timeDateStamp).put("sizeOfImage", it.sizeOfImage)
                            .put("machine", it.machine).put("imageBase", it.imageBase)
                            .put("characteristics", it.characteristics).put("dllCharacteristics", it.dllCharacteristics)
                    }
                })
            }
            return JSONObject().put("mainExe", mainExe ?: JSONObject.NULL).put("files", files)
        }

        // SHA-256 of the canonical text of the file list.
        val buildId: String get() = sha256Hex(canonicalText(files))
    }

    // The files of the installed game with their PE header fields. Null when
    // there are no files, when the list was already reported, or when it
    // crosses the size guards.
    internal fun programList(installDir: File, executablePath: String, state: State): ProgramList? {
        val files = programFiles(installDir)
        if (files.isEmpty()) return null
        // Path length is measured in UTF-8 bytes.
        if (files.size > MAX_PROGRAM_FILES || files.any { it.path.toByteArray().size > MAX_PROGRAM_PATH }) {
            Timber.tag("FexCodePages").i("Program file list not sent: over $MAX_PROGRAM_FILES files or a path over $MAX_PROGRAM_PATH bytes")
            return null
        }
        val fingerprint = programFingerprint(files)
        // An unchanged path, size and modification time list is not offered again.
        if (fingerprint == state.programFingerprint) return null // offered before
        val entries = files.map { ProgramEntry(it.path, it.size, readProgramHeader(it.file)) }
        return ProgramList(
            fingerprint,
            mainExe(executablePath, entries),
            entries,
        )
    }

    // Records the program list as reported once the server answers with a
    // build id.
    internal fun applyProgramAnswer(state: State, programs: ProgramList, response: JSONObject): Boolean {
        // A missing or empty build id leaves the fingerprint unchanged, so the list is offered
        // again next session.
        val buildId = (response.opt("build") as? String)?.takeIf { it.isNotEmpty() } ?: return false
        // A differing id is only logged; the server's id is the one stored.
        if (buildId != programs.buildId) Timber.tag("FexCodePages").w("Build id answered for the program file list differs from the local one")
        state.setProgramList(programs.fingerprint, buildId)
        return true
    }

    // The regular files under the install folder with '/'-separated relative
    // paths, sorted by the UTF-8 bytes of those paths.
    internal fun programFiles(root: File): List<ProgramFile> {
        // The real path is used as the base so relativize works on the resolved tree.
        val base = root.toPath().toRealPath()
        val files = ArrayList<ProgramFile>()
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                if (attributes.isRegularFile) {
                    val path = base.relativize(file).joinToString("/")
                    files.add(ProgramFile(path, file.toFile(), attributes.size(), attributes.lastModifiedTime().toMillis()))
                }
                return FileVisitResult.CONTINUE
            }

            // Unreadable entries are skipped instead of ending the walk.
            override fun visitFileFailed(file: Path, error: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        // Byte order keeps the listing, and so the fingerprint and build id, independent of locale
        // and UTF-16 ordering.
        return files.sortedWith(ProgramFileComparator(UTF8_ORDER))
    }

    // The launch path relative to the A: drive, as spelled in the file list;
    // null when the executable is on another drive or not in the list.
    internal fun mainExe(executablePath: String, files: List<ProgramEntry>): String? {
        val path = executablePath.replace('\\', '/')
        val relative = when {
            // Example: "A:\game\run.exe" gives "game/run.exe"; any other drive letter gives null;
            // a path without a drive has its leading slashes trimmed.
            path.length >= 3 && path[1] == ':' && path[2] == '/' ->
                if (path[0].equals('A', ignoreCase = true)) path.substring(3) else return null
            else -> path.trimStart('/')
        }
        if (relative.isEmpty()) return null
        // Matched case-insensitively, but the list's own spelling is returned.
        return files.firstOrNull { it.path.equals(relative, ignoreCase = true) }?.path
    }

    // Changes whenever a file's path, size or modification time does.
    internal fun programFingerprint(files: List<ProgramFile>): String = sha256Hex(files.joinToString("") {
        "${it.path}\t${it.size}\t${it.modified}\n"
    })

    // The text the build id is hashed from: one line per file, with its header
    // fields or six empty ones.
    internal fun canonicalText(files: List<ProgramEntry>) = buildString {
        for (entry in files) {
            append(entry.path).append('\t').append(entry.size)
            // Six empty fields keep the column count the same for files without a PE header.
            for (field in entry.header.let { header: ProgramHeader? ->
                if (header == null) List(6) { "" }
                else listOf(
                    header.timeDateStamp,
                    header.sizeOfImage,
                    header.machine,
                    header.imageBase,
                    header.characteristics,
                    header.dllCharacteristics,
                )
            }) append('\t').append(field)
            append('\n')
        }
    }

    // Reads the first 4 KiB of a file for its PE header.
    internal fun readProgramHeader(file: File): ProgramHeader? {
        val head = ByteArray(4096)
        val length = FileInputStream(file).use { stream ->
            var offset = 0
            // A single read may return fewer bytes than asked, so reading loops until 4 KiB or end
            // of file.
            while (offset < head.size) {
                val read = stream.read(head, offset, head.size - offset)
                if (read < 0) break
                offset += read
            }
            offset
        }
        return programHeader(head, length)
    }

    // Null for files that are not PE32/PE32+ images or whose headers lie past
    // the bytes read.
    internal fun programHeader(head: ByteArray, length: Int): ProgramHeader? {
        if (length < 64 || head[0] != 'M'.code.toByte() || head[1] != 'Z'.code.toByte()) return null
        val e_lfanew = u32(head, 0x3c)
        // The last field read ends at nt + 96 (dllCharacteristics at nt + 94); e_lfanew is a Long,
        // so a huge value cannot wrap here.
        if (e_lfanew + 24 + 72 > length) return null
        val nt = e_lfanew.toInt()
        if (u32(head, nt) != 0x4550L) return null // "PE\0\0"
        val magic = u16(head, nt + 24)
        val base = when (magic) {
            // PE32+ holds a 64-bit ImageBase at optional offset 24, printed unsigned; PE32 holds a
            // 32-bit one at offset 28.
            0x20b -> ByteBuffer.wrap(head, nt + 48, 8).order(ByteOrder.LITTLE_ENDIAN).long.toULong().toString()
            0x10b -> u32(head, nt + 52).toString()
            else -> return null // neither PE32 nor PE32+
        }
        return ProgramHeader(
            u32(head, nt + 8),
            u32(head, nt + 80),
            u16(head, nt + 4),
            base,
            u16(head, nt + 22),
            u16(head, nt + 94),
        )
    }

    internal fun withKnownPaths(snapshot: Snapshot, state: State, cached: Map<Long, String>): Snapshot {
        // In map addition later entries win: paths from this session override saved ones, which
        // override those from the cache.
        val paths = cached.filterValues(::isCandidatePath) + state.paths() + snapshot.paths
        state.addPaths(paths)
        return Snapshot(paths, snapshot.offsets)
    }

    internal fun withSentBlocks(snapshot: Snapshot, sentBlocks: File): Map<Long, IntArray> {
        if (!sentBlocks.isFile) return snapshot.offsets
        val translated = HashMap<Long, FexCodeCaches.Offsets>()
        runCatching {
            val buffer = ByteBuffer.wrap(sentBlocks.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            while (buffer.remaining() >= 12) {
                val tag = buffer.long
                val offset = buffer.int
                // Sent-block records are 12 bytes, a little-endian tag and then an offset; a
                // trailing partial record is ignored, as are tags without a known path.
                if (tag in snapshot.paths) translated.getOrPut(tag) { FexCodeCaches.Offsets() }.add(offset)
            }
        }.onFailure { Timber.tag("FexCodePages").w(it, "Could not read the sent-block file") }
        return snapshot.paths.keys.associateWith { tag ->
            val values = FexCodeCaches.Offsets()
            snapshot.offsets[tag]?.forEach(values::add)
            translated[tag]?.let { sent -> for (index in 0 until sent.size) values.add(sent.values[index]) }
            values.sortedDistinct()
        }
    }

    // One image's entry in a lookup request.
    internal fun lookupImage(candidate: Candidate): JSONObject = JSONObject()
        .put("codeSha256", candidate.codeSha256)
        .put("name", candidate.name)
        .put("timeDateStamp", candidate.pe.timeDateStamp)
        .put("sizeOfImage", candidate.pe.sizeOfImage)
        .put("units", JSONArray().apply {
            for (offer in candidate.units) put(JSONObject()
                .put("id", offer.id)
                .put("rva", offer.unit.rva)
                .put("rawSize", offer.unit.rawSize)
                .put("pages", encode(offer.offer)))
        })

    // Lookups carry at most MAX_BATCH_IMAGES images each; with no images but a
    // program list, one empty batch still carries the list.
    internal fun lookupBatches(offering: List<Candidate>, programs: ProgramList?): List<List<Candidate>> =
        offering.chunked(MAX_BATCH_IMAGES).ifEmpty {
            // With no images and no program list there are no lookups at all.
            if (programs != null) listOf(emptyList()) else emptyList()
        }

    internal fun lookupBody(base: JSONObject, batch: List<Candidate>, programs: ProgramList?): JSONObject =
        JSONObject(base.toString()).put("images", JSONArray(batch.map(FexCodePages::lookupImage))).apply {
            programs?.let { put("build", it.json()) }
        }

    internal fun applyLookup(state: State, batch: List<Candidate>, response: JSONObject): Map<String, ByteArray>? {
        // A missing units array marks the whole answer unreadable.
        val units = response.optJSONArray("units") ?: return null
        val byId = HashMap<String, ByteArray>()
        for (index in 0 until units.length()) {
            val unit = units.optJSONObject(index) ?: return null
            // A single malformed entry makes the whole answer unreadable, and the round then ends
            // without saving.
            byId[unit.optString("id")] = runCatching { Base64.getDecoder().decode(unit.getString("need")) }.getOrNull() ?: return null
        }
        // Offered pages the server does not need count as held; the needs of
        // a unit are combined across the images that offered it.
        val needed = linkedMapOf<String, ByteArray>()
        for (candidate in batch) {
            for (offer in candidate.units) {
                // Needs are clipped to the offered bits. A unit missing from the answer gets an
                // empty need, so all its offered pages count as held.
                val need = and(offer.offer, byId[offer.id] ?: ByteArray(0))
                state.addHeld(offer.id, andNot(offer.offer, need))
                needed[offer.id] = or(needed[offer.id] ?: ByteArray(0), need)
            }
            // Each image records its unit ids as reported once its lookup is answered.
            state.addReported(candidate.codeSha256, candidate.units.map { it.id })
        }
        return needed
    }

    // Reads one image and builds its offer; null when it is not a PE32+ image
    // with page-aligned sections or cannot be measured.
    internal fun plan(file: File, name: String, offsets: IntArray, state: State): Candidate? =
        RandomAccessFile(file, "r").use { raf ->
            val pe = readPe(raf) ?: return null
            // unitPages slices the image bitmap at rva / 4096, so a section not starting on a page
            // boundary would take pages that belong to a neighbouring unit.
            if (pe.sections.any { it.virtualAddress % 4096L != 0L }) return null
            val identity = cachedIdentity(file, raf, pe, state) ?: return null
            val codeSha256 = identity.getString("codeSha256")
            val reported = state.reported(codeSha256)
            val fileOffers = unitPages(pe, offeredPages(pe, readFunctions(raf, pe), offsets))
                .mapNotNull { (unit, offer) ->
                    val id = unitId(raf, pe, identity, unit) ?: return@mapNotNull null
                    // A unit with no pages left to offer is still kept while the image has not
                    // reported it, so the server learns of every unit at least once.
                    UnitOffer(unit, id, andNot(offer, state.held(id))).takeIf { it.offered > 0 || id !in reported }
                }
                .take(MAX_UNITS_PER_IMAGE)
            Candidate(file, name, pe, codeSha256, fileOffers)
        }

    // The identity hashes of an image, reused from the state while the file's
    // size and modification time are unchanged.
    private fun cachedIdentity(file: File, raf: RandomAccessFile, pe: PeImage, state: State): JSONObject? {
        val path = file.absolutePath
        val size = file.length()
        val modified = file.lastModified()
        state.hashes.optJSONObject(path)?.let {
            val sections = it.optJSONArray("sections")
            // The cached entry is dropped when size or modification time changed, the code hash is
            // malformed, or the section count no longer matches.
            if (it.optLong("size", -1) != size || it.optLong("modified", -1) != modified ||
                it.optString("codeSha256").length != 64 || sections == null || sections.length() != pe.sections.size) return@let
            return it
        }
        val computed = identity(raf, pe) ?: return null
        val entry = JSONObject()
            .put("size", size)
            .put("modified", modified)
            .put("codeSha256", computed.codeSha256)
            .put("headers", computed.headersId)
            .put("sections", JSONArray(computed.sectionIds))
        // The new entry lives in the state and is persisted with it.
        state.hashes.put(path, entry)
        return entry
    }

    // The unit's id: the headers id, or the section's id, computed and cached
    // when the entry has none.
    private fun unitId(file: RandomAccessFile, pe: PeImage, hashes: JSONObject, unit: CodeUnit): String? {
        // Section -1 stands for the headers unit.
        if (unit.section == -1) return hashes.optString("headers").takeIf { it.length == 64 }
        val sections = hashes.getJSONArray("sections")
        sections.optString(unit.section).takeIf { it.length == 64 }?.let { return it }
        val hash = sectionId(file, pe.sections[unit.section]) ?: return null
        // The new id is written into the cached entry, so it is persisted with the state.
        sections.put(unit.section, hash)
        return hash
    }

    // The units of an image: the headers, then every section with raw data.
    internal fun units(pe: PeImage): List<CodeUnit> = buildList {
        if (pe.sizeOfHeaders > 0) add(CodeUnit(-1, 0, pe.sizeOfHeaders, 0))
        for ((index, section) in pe.sections.withIndex()) {
            if (section.rawSize > 0) add(CodeUnit(index, section.virtualAddress, section.rawSize, section.rawPointer))
        }
    }

    // Slices the image-wide page bitmap into one bitmap per unit; units with
    // no pages set are left out.
    internal fun unitPages(pe: PeImage, imagePages: ByteArray): List<Pair<CodeUnit, ByteArray>> = units(pe).mapNotNull { unit ->
        val from = unit.rva / 4096
        val bitmap = ByteArray(bitmapBytes(unit.pageCount))
        for (page in 0 until unit.pageCount) {
            // Pages past the image's own page count are left clear.
            if (page + from >= pe.pageCount) break
            if (isSet(imagePages, (page + from).toInt())) setBit(bitmap, page)
        }
        // Units with nothing set are dropped before any id is computed for them.
        if (countBits(bitmap) == 0) null else unit to bitmap
    }

    // Drops cached hashes of files that no longer exist.
    private fun pruneHashes(state: State) {
        val hashes = state.hashes
        // The keys are collected first so the object is not changed while they are iterated.
        hashes.keys().asSequence().filterNot { File(it).isFile }.toList().forEach(hashes::remove)
    }

    // -- PE parsing ------------------------------------------------------

    class Section(
        val name: String,
        val virtualAddress: Long,
        val virtualSize: Long,
        val rawSize: Long,
        val rawPointer: Long,
        val executable: Boolean,
    )

    class PeImage(
        val timeDateStamp: Long,
        val sizeOfImage: Long,
        val sizeOfHeaders: Long,
        val exceptionRva: Long,
        val exceptionSize: Long,
        val sections: List<Section>,
        // All readable bytes the image maps, as (rva, length, file offset).
        val raw: List<RawRange>,
        val executableRaw: List<RawRange>,
    ) {
        val pageCount get() = ((sizeOfImage + 4095) / 4096).toInt()
    }

    internal fun readPe(raf: RandomAccessFile): PeImage? {
        val fileSize = raf.length()
        val dos = read(raf, 0, 64, fileSize) ?: return null
        if (dos[0] != 'M'.code.toByte() || dos[1] != 'Z'.code.toByte()) return null
        val nt = u32(dos, 0x3c)
        val header = read(raf, nt, 24, fileSize) ?: return null
        if (u32(header, 0) != 0x4550L) return null // "PE\0\0"
        val sectionCount = u16(header, 6)
        val timeDateStamp = u32(header, 8)
        val optionalSize = u16(header, 20)
        // An optional header under 112 bytes could not hold the NumberOfRvaAndSizes field read at
        // offset 108.
        if (sectionCount > 96 || optionalSize < 112) return null
        val optional = read(raf, nt + 24, optionalSize, fileSize) ?: return null
        if (u16(optional, 0) != 0x20b) return null // PE32+ only
        val sizeOfImage = u32(optional, 56)
        val sizeOfHeaders = u32(optional, 60)
        if (sizeOfImage == 0L || sizeOfImage > Int.MAX_VALUE) return null
        // The exception directory is data directory 3, at optional offset 112 + 3 * 8 = 136. It is
        // used only when NumberOfRvaAndSizes (offset 108) lists more than 3 entries and the read
        // optional header covers bytes 136 to 143.
        val exceptionRva = if (u32(optional, 108) > 3L && optionalSize >= 144) u32(optional, 136) else 0L
        val exceptionSize = if (u32(optional, 108) > 3L && optionalSize >= 144) u32(optional, 140) else 0L
        val table = read(raf, nt + 24L + optionalSize, sectionCount * 40, fileSize) ?: return null
        val sections = (0 until sectionCount).map { index ->
            val at = index * 40
            Section(
                name = String(table, at, (0..7).firstOrNull { table[at + it] == 0.toByte() } ?: 8, Charsets.ISO_8859_1),
                virtualAddress = u32(table, at + 12),
                virtualSize = u32(table, at + 8),
                rawSize = u32(table, at + 16),
                rawPointer = u32(table, at + 20),
                executable = u32(table, at + 36) and 0x20000000L != 0L,
            )
        }
        // The readable bytes per rva: the headers, then each section clipped
        // to the file.
        val raw = mutableListOf<RawRange>()
        val executableRaw = mutableListOf<RawRange>()
        val headersAvailable = minOf(sizeOfHeaders, fileSize)
        if (headersAvailable > 0) raw.add(RawRange(0, headersAvailable, 0))
        for (section in sections) {
            // The section's bytes clipped to the file: a raw pointer past the end gives 0, and the
            // length never exceeds rawSize.
            val available = (fileSize - section.rawPointer).coerceIn(0L, section.rawSize)
            if (available == 0L) continue
            RawRange(section.virtualAddress, available, section.rawPointer).also {
                raw.add(it)
                if (section.executable) executableRaw.add(it)
            }
        }
        return PeImage(timeDateStamp, sizeOfImage, sizeOfHeaders, exceptionRva, exceptionSize, sections, raw, executableRaw)
    }

    class RawRange(val rva: Long, val length: Long, val fileOffset: Long) {
        fun contains(rva: Long) = rva in this.rva until this.rva + length
    }

    // Index of the function whose [begin, end) contains rva, or -1.
    internal fun functionAt(functions: LongArray, rva: Long): Int {
        var lo = 0
        var hi = functions.size - 1
        var match = -1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            // Values are sorted by begin in the high 32 bits, so this finds the last function
            // starting at or before rva; the end check follows after the loop.
            if ((functions[mid] ushr 32) <= rva) {
                match = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return if (match >= 0 && rva < (functions[match] and 0xffff_ffffL)) match else -1
    }

    // The RUNTIME_FUNCTION table as sorted (begin << 32 | end) values. At most
    // 64 MiB of the table is read, 65536 records at a time; records with an
    // empty range or a start past the image are dropped.
    internal fun readFunctions(raf: RandomAccessFile, pe: PeImage): LongArray {
        // RUNTIME_FUNCTION records are 12 bytes: begin, end and an unwind info rva, which is
        // skipped.
        val bytes = minOf(pe.exceptionSize, MAX_FUNCTION_TABLE_BYTES)
        val records = (bytes / 12).toInt()
        var count = 0
        val pairs = LongArray(records)
        var index = 0
        while (index < records) {
            // Reading 65536 records at a time caps each read at 768 KiB.
            val batch = minOf(65536, records - index)
            val data = readRva(raf, pe, pe.exceptionRva + index * 12L, batch * 12)
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            repeat(batch) {
                val begin = buffer.int.toLong() and 0xffff_ffffL
                val end = buffer.int.toLong() and 0xffff_ffffL
                buffer.int
                // Keeping only begins below sizeOfImage, which readPe caps at Int.MAX_VALUE,
                // leaves the top bit of each packed value clear, so the signed sort below orders
                // records by begin.
                if (end > begin && begin < pe.sizeOfImage) pairs[count++] = (begin shl 32) or end
            }
            index += batch
        }
        // Trimming to count drops the skipped records before sorting.
        return pairs.copyOf(count).also { it.sort() }
    }

    // The image pages to offer: the headers, the exception table, and for
    // every executed offset its whole function, or two pages from its page
    // when no function contains it.
    internal fun offeredPages(pe: PeImage, functions: LongArray, offsets: IntArray): ByteArray {
        val pageCount = pe.pageCount
        val result = ByteArray(bitmapBytes(pageCount))
        val rawPages = ByteArray(bitmapBytes(pageCount))
        // The headers and the whole exception table are offered even when no offsets were
        // recorded.
        markRange(result, pageCount, 0, pe.sizeOfHeaders)
        markRange(result, pageCount, pe.exceptionRva, pe.exceptionRva + pe.exceptionSize)
        var lastFunction = -1
        for (offset in offsets) {
            val rva = offset.toLong() and 0xffff_ffffL
            val executable = pe.executableRaw.isNotEmpty() && pe.executableRaw.any { it.contains(rva) }
            if (!executable) continue
            val index = functionAt(functions, rva)
            if (index >= 0) {
                // Offsets are sorted, so repeats of one function arrive together and its range is
                // marked once.
                if (index != lastFunction) {
                    lastFunction = index
                    val function = functions[index]
                    markRange(result, pageCount, function ushr 32, function and 0xffff_ffffL)
                }
            } else {
                // With no function covering rva, its page and the next are offered. Example: rva
                // 0x1234 marks the pages at 0x1000 and 0x2000.
                val page = rva / 4096 * 4096
                markRange(result, pageCount, page, page + 8192L)
            }
        }
        for (range in pe.raw) markRange(rawPages, pageCount, range.rva, range.rva + range.length)
        // Pages outside every raw range are dropped, since there are no file bytes to upload for
        // them.
        return and(result, rawPages) // only pages the file actually provides
    }

    class Identity(val codeSha256: String, val headersId: String, val sectionIds: List<String>)

    private val SKIPPED_IN_IDENTITY = setOf(".rsrc", ".reloc")
    private val HEADERS_PREFIX = "GNHDR".toByteArray(Charsets.US_ASCII)

    // One section's id: SHA-256 of its geometry and raw bytes; null when the
    // section claims more bytes than the file has.
    internal fun sectionId(raf: RandomAccessFile, section: Section): String? {
        if (section.rawSize > raf.length()) return null
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(sectionFields(section))
        feed(raf, section.rawPointer, section.rawSize, ByteArray(1 shl 18), digest)
        return digest.digest().hex()
    }

    // The image's code hash over all sections but resources and relocations,
    // each section's own id, and the headers id. Null when a hashed section
    // claims more bytes than the file has.
    internal fun identity(raf: RandomAccessFile, pe: PeImage): Identity? {
        val fileSize = raf.length()
        val image = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 18)
        val sectionIds = MutableList(pe.sections.size) { "" }
        for ((index, section) in pe.sections.withIndex()) {
            // Skipped sections leave an empty id here; unitId later computes and caches it through
            // sectionId when one of them becomes a unit.
            if (section.name in SKIPPED_IN_IDENTITY) continue
            if (section.rawSize > fileSize) return null
            val sectionDigest = MessageDigest.getInstance("SHA-256")
            val fields = sectionFields(section)
            image.update(fields)
            sectionDigest.update(fields)
            feed(raf, section.rawPointer, section.rawSize, buffer, image, sectionDigest)
            sectionIds[index] = sectionDigest.digest().hex()
        }
        // When the headers reach past the file end the id stays empty, and unitId then yields null
        // for the headers unit.
        val headersId = if (pe.sizeOfHeaders <= fileSize) {
            MessageDigest.getInstance("SHA-256").run {
                // The prefix keeps a headers id from ever equalling a section id over the same
                // bytes.
                update(HEADERS_PREFIX)
                feed(raf, 0, pe.sizeOfHeaders, buffer, this)
                digest().hex()
            }
        } else ""
        return Identity(image.digest().hex(), headersId, sectionIds)
    }

    /**
     * The rva and sizes go into every section hash, so identical bytes mapped at a different place
     * or size produce a different id.
     */
    private fun sectionFields(section: Section): ByteArray = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(section.virtualAddress.toInt())
        .putInt(section.virtualSize.toInt())
        .putInt(section.rawSize.toInt())
        .array()

    // Bytes past the file end hash as zeros.
    private fun feed(raf: RandomAccessFile, offset: Long, length: Long, buffer: ByteArray, vararg digests: MessageDigest) {
        val fileSize = raf.length()
        var position = offset
        var remaining = length
        while (remaining > 0 && position < fileSize) {
            raf.seek(position)
            val read = raf.read(buffer, 0, minOf(remaining, minOf(buffer.size.toLong(), fileSize - position)).toInt())
            if (read <= 0) break
            digests.forEach { it.update(buffer, 0, read) }
            remaining -= read
            position += read
        }
        // Bytes past the file end hash as zeros, so a short file still yields a hash of the full
        // claimed length.
        if (remaining > 0) {
            buffer.fill(0)
            while (remaining > 0) {
                val chunk = minOf(remaining, buffer.size.toLong()).toInt()
                digests.forEach { it.update(buffer, 0, chunk) }
                remaining -= chunk
            }
        }
    }

    // The upload blob: a "GNCP" header with the page indices, then the pages,
    // gzip-compressed into target. Returns the SHA-256 of the compressed bytes.
    internal fun writeBlob(raf: RandomAccessFile, unit: CodeUnit, pages: IntArray, target: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The digest sits under the gzip stream, so the returned hash covers the compressed bytes
        // exactly as uploaded.
        GZIPOutputStream(DigestOutputStream(BufferedOutputStream(FileOutputStream(target)), digest)).use { gz ->
            val header = ByteBuffer.allocate(12 + pages.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                .put("GNCP".toByteArray(Charsets.US_ASCII))
                .putInt(1)
                .putInt(pages.size)
            pages.forEach { header.putInt(it) }
            gz.write(header.array())
            for (page in pages) gz.write(unitPageBytes(raf, unit, page))
        }
        return digest.digest().hex()
    }

    // One 4 KiB page of a unit, clipped at the unit's raw size and the file
    // end; the rest stays zero.
    internal fun unitPageBytes(raf: RandomAccessFile, unit: CodeUnit, page: Int): ByteArray {
        val result = ByteArray(4096)
        val start = page.toLong() * 4096
        // Clipped by both the unit and the file. Example: rawSize 5000, page 1 gives start 4096
        // and take min(4096, 904, ...) = 904; the other 3192 bytes stay zero.
        val take = minOf(4096L, minOf(unit.rawSize - start, raf.length() - (unit.rawPointer + start)))
        if (take > 0) {
            raf.seek(unit.rawPointer + start)
            raf.readFully(result, 0, take.toInt())
        }
        return result
    }

    // Reads length bytes at an rva from the mapped ranges; bytes outside them
    // stay zero.
    internal fun readRva(raf: RandomAccessFile, pe: PeImage, rva: Long, length: Int): ByteArray {
        val output = ByteArray(length)
        val end = rva + length
        for (range in pe.raw) {
            val from = maxOf(rva, range.rva)
            val to = minOf(end, range.rva + range.length)
            if (to > from) {
                raf.seek(range.fileOffset + (from - range.rva))
                raf.readFully(output, (from - rva).toInt(), (to - from).toInt())
            }
        }
        return output
    }

    // -- Helpers ---------------------------------------------------------

    internal fun bitmapBytes(pageCount: Int): Int = (pageCount + 7) / 8

    internal fun setBit(bits: ByteArray, page: Int) {
        val index = page shr 3
        // Bits run from the low end of each byte: page 10 is bit 2 of byte 1.
        bits[index] = ((1 shl (page and 7)) or bits[index].toInt()).toByte()
    }

    internal fun isSet(bits: ByteArray, page: Int): Boolean {
        val index = page shr 3
        // Pages past the bitmap read as unset.
        return index < bits.size && (bits[index].toInt() and (1 shl (page and 7))) != 0
    }

    internal fun countBits(bits: ByteArray): Int = bits.sumOf { Integer.bitCount(it.toInt() and 0xff) }

    /**
     * The result keeps a's size; missing bytes of b count as zeros.
     */
    internal fun andNot(a: ByteArray, b: ByteArray): ByteArray =
        ByteArray(a.size) { (a[it].toInt() and (b.getOrNull(it)?.toInt() ?: 0).inv()).toByte() }

    /**
     * The result takes the longer size, so bitmaps of different lengths merge without losing
     * pages.
     */
    internal fun or(a: ByteArray, b: ByteArray): ByteArray =
        ByteArray(maxOf(a.size, b.size)) { ((a.getOrNull(it)?.toInt() ?: 0) or (b.getOrNull(it)?.toInt() ?: 0)).toByte() }

    internal fun and(a: ByteArray, b: ByteArray): ByteArray =
        ByteArray(a.size) { (a[it].toInt() and (b.getOrNull(it)?.toInt() ?: 0)).toByte() }

    internal fun pagesOf(bitmap: ByteArray, pageCount: Int): IntArray {
        val result = IntArray(countBits(bitmap))
        var cursor = 0
        // Bits past pageCount are ignored.
        for (page in 0 until minOf(pageCount, bitmap.size * 8)) {
            if (isSet(bitmap, page)) result[cursor++] = page
        }
        return result.copyOf(cursor)
    }

    /**
     * Pages outside 0 until pageCount are dropped.
     */
    internal fun bitmapOf(pages: IntArray, pageCount: Int): ByteArray =
        ByteArray(bitmapBytes(pageCount)).also { bitmap -> pages.forEach { if (it in 0 until pageCount) setBit(bitmap, it) } }

    internal fun encode(bits: ByteArray): String = Base64.getEncoder().encodeToString(bits)

    // Sets the bits of the pages that [start, end) touches, within pageCount.
    private fun markRange(bits: ByteArray, pageCount: Int, start: Long, end: Long) {
        // Example: start 0x1800 and end 0x3001 mark pages 1 to 3; pages past pageCount are never
        // set.
        if (end <= start || pageCount == 0) return
        val from = start / 4096
        val to = minOf((end - 1) / 4096, pageCount - 1L)
        for (page in from..to) setBit(bits, page.toInt())
    }

    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).hex()

    private const val PAGE_CHUNK = 2048

    private const val MAX_CODEMAP_BYTES = 40L shl 20
    private const val MAX_LOOKUP_BYTES = 4 shl 20
    private const val MAX_BATCH_IMAGES = 40
    private const val MAX_UNITS_PER_IMAGE = 32
    private const val MAX_FUNCTION_TABLE_BYTES = 64L shl 20
    private const val MAX_PROGRAM_FILES = 20_000
    private const val MAX_PROGRAM_PATH = 512

    // Orders strings by their UTF-8 bytes, compared unsigned.
    private val UTF8_ORDER = Comparator<String> { a, b ->
        val left = a.toByteArray()
        val right = b.toByteArray()
        for (index in 0 until minOf(left.size, right.size)) {
            // Bytes compare unsigned, so non-ASCII text sorts after ASCII; on a shared prefix the
            // shorter string comes first.
            val result = (left[index].toInt() and 0xff) - (right[index].toInt() and 0xff)
            if (result != 0) return@Comparator result
        }
        left.size - right.size
    }

    /**
     * A missing or unreadable state file starts from an empty state.
     */
    internal fun readState(file: File): State = State(runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() })

    // The persisted per-container state: known image paths, cached hashes,
    // held pages per unit, reported units per image, the install id and the
    // reported program list.
    class State(val json: JSONObject) {
        // Any "held" key is dropped on load; held pages are kept under "heldUnits".
        init {
            json.remove("held")
        }

        private fun section(name: String): JSONObject =
            json.optJSONObject(name) ?: JSONObject().also { json.put(name, it) }

        val hashes get() = section("hashes")

        fun paths(): Map<Long, String> = section("paths").let { paths ->
            paths.keys().asSequence().mapNotNull { key -> key.toULongOrNull(16)?.let { tag -> tag.toLong() to paths.optString(key) } }.toMap()
        }

        fun addPaths(paths: Map<Long, String>) { section("paths").let { existing -> paths.forEach { (tag, path) -> existing.put("%016x".format(tag), path) } } }

        // The program list last answered by the server.
        val programFingerprint: String get() = json.optString("programFingerprint")
        fun setProgramList(fingerprint: String, buildId: String) { json.put("programFingerprint", fingerprint).put("programBuildId", buildId) }

        // A random id for this install, created on first use.
        val installId: String get() = json.optString("installId").ifEmpty { UUID.randomUUID().toString().also { id -> json.put("installId", id) } }

        // A missing or undecodable entry reads as no held pages.
        fun held(unitId: String): ByteArray = section("heldUnits").optString(unitId).takeIf { it.isNotEmpty() }?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: ByteArray(0)
        // Adding an empty bitmap leaves the state untouched.
        fun addHeld(unitId: String, pages: ByteArray) { if (countBits(pages) > 0) section("heldUnits").put(unitId, encode(or(held(unitId), pages))) }

        // Unit ids already reported for an image.
        fun reported(codeSha256: String): Set<String> = section("reportedUnits").optJSONArray(codeSha256)?.let { units ->
            (0 until units.length()).map { units.optString(it) }.toSet()
        } ?: emptySet()
        // The list is rewritten, sorted, only when new ids appear.
        fun addReported(codeSha256: String, unitIds: Collection<String>) { val before = reported(codeSha256); if (!before.containsAll(unitIds)) section("reportedUnits").put(codeSha256, JSONArray((before + unitIds).sorted())) }
    }

    private fun writeState(meta: File, state: State) {
        runCatching {
            meta.parentFile?.mkdirs()
            val json = state.json
            // Writing to a temp file and renaming leaves the old state whole if the write fails;
            // on a failed rename the temp file is removed and the old state stays.
            val temporary = File(meta.parentFile, "${meta.name}.tmp")
            temporary.writeText(json.toString())
            if (!temporary.renameTo(meta)) temporary.delete()
        }.onFailure { Timber.tag("FexCodePages").w(it, "Could not save the code page state") }
    }

    // True when the active network is not metered.
    private fun isUnmetered(context: Context): Boolean = runCatching {
        context.getSystemService(ConnectivityManager::class.java)?.let { manager ->
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            // Without an active network or its capabilities the connection counts as metered.
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        } ?: false
    }.getOrDefault(false)

    private fun read(raf: RandomAccessFile, offset: Long, length: Int, fileSize: Long): ByteArray? {
        // Any range reaching past the file end yields null instead of a short read.
        if (offset < 0 || length < 0 || offset + length > fileSize) return null
        return ByteArray(length).also { raf.seek(offset); raf.readFully(it) }
    }

    private fun u16(data: ByteArray, offset: Int): Int = (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)

    private fun u32(data: ByteArray, offset: Int): Long = ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
