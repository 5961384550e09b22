/*
 * Turns the FEX code map files that a container's sessions leave behind into upload deltas and
 * sends them, while keeping per-container ledgers of what has already gone out. uploadAfterSession
 * drives the flow: it attaches recorder files as sidecars, merges each map with its sidecar,
 * checks the result with readInfo, reduces it with writeDelta against the ledgers, then gzips,
 * hashes and uploads it with session metadata and library hashes. forEachRecord is the shared
 * walker over the record format, and readExtension decodes the extension records it meets. After
 * each successful upload, the ledger files under .jalmetra and their in-memory sets grow, so later
 * maps in the same run and later sessions skip those records. Server replies adjust the stored
 * preferences that decide which optional record types are sent, and writeSessionConfig stores each
 * session's options for sessionOptionsFor to match to maps later.
 */
package app.jalmetra.utils

import android.content.Context
import android.os.Build
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.CodeMapApi
import app.jalmetra.data.GameSource
import app.jalmetra.optimize.OptimizeIdentity
import com.caltania.container.Container
import com.caltania.contents.ContentsManager
import com.caltania.core.GPUInformation
import com.caltania.core.WineInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.GZIPOutputStream
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Collects the code maps FEX writes inside a container and uploads the parts
 * that have not been sent from this container yet.
 */
object FexCodeMaps {
    private const val TAG = "FexCodeMaps"
    /**
     * Capture option names the app owns; isCaptureOption rejects them, so they never come from the
     * stored server options.
     */
    private const val OPT_INDIRECT_BRANCHES = "FEX_CODEMAPINDIRECTBRANCHES"
    private const val OPT_EXTENSIONS = "FEX_CODEMAPEXTENSIONS"

    // Options the app sets itself; the server may not hand them out.
    private val APP_CAPTURE_OPTIONS: Set<String> = setOf(OPT_INDIRECT_BRANCHES, OPT_EXTENSIONS)

    /**
     * Pairs of upload-metadata key and FEX option name: writeSessionOptions stores options under
     * the second name, and putSessionOptions reads them back and reports them under the first.
     */
    private val SESSION_OPTIONS = listOf(
        "fexTsoEnabled" to "TSOEnabled",
        "fexVectorTsoEnabled" to "VectorTSOEnabled",
        "fexMemcpySetTsoEnabled" to "MemcpySetTSOEnabled",
        "fexHalfBarrierTsoEnabled" to "HalfBarrierTSOEnabled",
        "fexMultiblock" to "Multiblock",
    )

    /**
     * Accumulates one known extension during writeDelta. bits is mutable because several records
     * with the same kind, file id and offset are merged into it before one record is written.
     */
    private class PendingExtension(
        val kind: Int,
        val fileId: Long,
        val offset: Int,
        var bits: Int,
    )

    /**
     * Decoded extension header. When known is false, fileId, offset and bits are zero; executed is
     * set only for a decodable kind-1 record.
     */
    class Extension(
        val kind: Int,
        val version: Int,
        val known: Boolean,
        val fileId: Long,
        val offset: Int,
        val bits: Int,
        val executed: FexExecutedBlocks.Record? = null,
    )

    /**
     * Counts the records of a map. Returns null when the map is malformed, too
     * large, has no main-executable record or carries nothing at all.
     */
    fun readInfo(file: File): MapInfo? {
        // Files under 24 bytes or over 40 MiB are rejected before being read whole into memory.
        if (file.length() < 24 || file.length() > 40L * 1024 * 1024) return null
        val bytes = file.readBytes()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

        // Bytes taken by executed block records, including their 12-byte prefixes, checked against
        // their own limit after the walk.
        var executedBytes = 0L
        var main: Long? = null
        var bitness = 0
        var entries = 0
        var libraries = 0
        var indirectBranches = 0
        var entryFlags = 0
        var codeWrites = 0
        var otherExtensions = 0
        var executedBlockRecords = 0
        var executedBlocks = 0
        var managedMethods = 0
        // Set when an extension header cannot be read; the rest of the file is then ignored.
        var truncated = false
        // Every record starts with a 64-bit file id and a 32-bit type. A file id other than -1
        // marks a 12-byte entry whose second field is an offset, so nothing more is read for it.
        while (true) {
            if (buf.remaining() < 12) break
            val fileId = buf.getLong()
            val recordType = buf.getInt()
            if (fileId != -1L) {
                entries++
                continue
            }
            when (recordType) {
                OPTIONAL_ENTRY_EXTENSION -> {
                    val start = buf.position() - 12
                    // A malformed extension header ends the walk; truncated then lets the leftover
                    // bytes through the trailing-bytes check instead of rejecting the map.
                    val extension = readExtension(buf) ?: {
                        truncated = true
                        null
                    }() ?: break
                    // Executed block records are measured even when their version is not
                    // understood.
                    if (extension.kind == KIND_EXECUTED_BLOCKS) {
                        executedBytes += buf.position() - start
                    }
                    // Extensions of unknown kind or version, or with an unexpected payload length,
                    // are counted together rather than by kind.
                    if (!extension.known) {
                        otherExtensions++
                        continue
                    }
                    // Only kinds 1, 2, 3 and 8 come back known, so the else branch counts kind 3.
                    when (extension.kind) {
                        KIND_EXECUTED_BLOCKS -> {
                            executedBlockRecords++
                            executedBlocks += extension.executed!!.blocks
                        }
                        KIND_ENTRY_FLAGS -> entryFlags++
                        KIND_MANAGED_METHODS -> managedMethods++
                        else -> codeWrites++
                    }
                }
                INDIRECT_BRANCH_RECORD -> {
                    // An indirect branch record carries 24 bytes: source file id and offset, then
                    // target file id and offset. A short one rejects the whole map.
                    if (buf.remaining() < 24) return null
                    buf.position(buf.position() + 24)
                    indirectBranches++
                }
                -18, -17 -> {
                    // Types -18 and -17 carry the main executable's file id. The last such record
                    // wins and sets the bitness.
                    if (buf.remaining() < 8) return null
                    main = buf.getLong()
                    bitness = if (recordType == -18) 32 else 64
                }
                LIBRARY_RECORD -> {
                    if (buf.remaining() < 8) return null
                    buf.getLong()  // file id
                    // NUL-terminated path, padded to a multiple of four bytes.
                    val limit = buf.limit()
                    var nul = buf.position()
                    while (nul < limit && bytes[nul] != 0.toByte()) nul++
                    if (nul >= limit) return null
                    // next is the first four-byte-aligned position after the NUL, measured from
                    // the start of the file: a NUL at index 37 gives (41 and ~3) = 40.
                    val next = (nul + 4) and 3.inv()
                    if (next > limit) return null
                    buf.position(next)
                    libraries++
                }
                else -> return null
            }
        }
        // Leftover bytes mean a record could not be split cleanly. This is tolerated only after a
        // truncated extension.
        if (buf.hasRemaining() && !truncated) return null  // trailing bytes
        if (main == null) return null  // no main-executable record
        // Size limits for everything but the executed block records, and for those.
        if (file.length() - executedBytes > 32L * 1024 * 1024 ||
            executedBytes > 8L * 1024 * 1024
        ) return null
        // Library records alone do not count as content.
        if (entries == 0 && indirectBranches == 0 && entryFlags == 0 &&
            codeWrites == 0 && executedBlockRecords == 0 && otherExtensions == 0 &&
            managedMethods == 0
        ) {
            return null
        }
        // mainFileId is the file id as 16 lowercase hex digits; negative ids print in two's
        // complement.
        return MapInfo(
            mainExe = mapExe(file),
            mainFileId = "%016x".format(main),
            bitness = bitness,
            entries = entries,
            libraries = libraries,
            indirectBranches = indirectBranches,
            entryFlags = entryFlags,
            codeWrites = codeWrites,
            otherExtensions = otherExtensions,
            executedBlockRecords = executedBlockRecords,
            executedBlocks = executedBlocks,
            managedMethods = managedMethods,
        )
    }

    /**
     * Counts produced by readInfo. The per-kind extension counts stay private and are exposed only
     * through extensions.
     */
    data class MapInfo(
        val mainExe: String,
        val mainFileId: String,
        val bitness: Int,
        val entries: Int,
        val libraries: Int,
        val indirectBranches: Int,
        private val entryFlags: Int,
        private val codeWrites: Int,
        private val otherExtensions: Int,
        val executedBlockRecords: Int,
        val executedBlocks: Int,
        private val managedMethods: Int,
    ) {
        /** Every extension record the map carries. */
        val extensions: Int
            get() = entryFlags + codeWrites + executedBlockRecords + otherExtensions +
                managedMethods
    }

    /** The executable name a map file belongs to. */
    internal fun mapExe(map: File): String {
        // Drops .bin and the last dot-separated part, then the part after the last hyphen:
        // game-x64.1234.bin gives game. A name like -x.1.bin would leave nothing, so the base -x
        // is used instead.
        val base = map.name.removeSuffix(".bin").substringBeforeLast('.')
        return base.substringBeforeLast('-').ifEmpty { base }
    }

    /** The recorder records kept next to a map. */
    internal fun recorderSidecar(map: File): File {
        // Appending .gnm to the full map name gives names ending .bin.gnm, which
        // attachRecorderFiles tells apart from raw recorder files.
        return File(map.parentFile, map.name + ".gnm")
    }

    /** The library records and kind-8 extension records of a recorder file. */
    internal fun recorderRecords(bytes: ByteArray): ByteArray {
        // Only records with file id -1 are kept; entries, indirect branches, main records and
        // other extension kinds are dropped. forEachRecord stops at the first malformed record, so
        // anything after it is lost.
        val out = ByteArrayOutputStream()
        forEachRecord(bytes) { fileId, recordType, raw ->
            if (fileId != -1L) return@forEachRecord
            when (recordType) {
                LIBRARY_RECORD -> out.write(raw)
                OPTIONAL_ENTRY_EXTENSION -> {
                    if (parseExtension(raw)?.kind == KIND_MANAGED_METHODS) {
                        out.write(raw)
                    }
                }
            }
        }
        return out.toByteArray()
    }

    /**
     * Appends each recorder file to the sidecar of the newest map of its
     * executable and deletes it. Sidecars whose map is gone are deleted too.
     */
    internal fun attachRecorderFiles(dir: File, maps: List<File>) {
        // A null listing, from a missing directory or an I/O error, is treated as no files.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".gnm") } ?: emptyArray()
        for (file in files) {
            // Names ending .bin.gnm are sidecars. One whose map file no longer exists, for
            // instance after an upload deleted the map, is removed.
            if (file.name.endsWith(".bin.gnm")) {
                if (!File(dir, file.name.removeSuffix(".gnm")).isFile) {
                    file.delete()
                }
            } else {
                // Any other .gnm file is a recorder file named after its executable: game.7.gnm
                // gives game, matched case-insensitively against mapExe.
                val exe = file.name.removeSuffix(".gnm").substringBeforeLast('.')
                // The newest matching map by name time gets the records; maps without a parsable
                // time count as 0.
                val map = maps.filter { mapExe(it).equals(exe, ignoreCase = true) }
                    .maxByOrNull { mapStartMs(it) ?: 0L }
                runCatching {
                    if (map != null) {
                        recorderSidecar(map).appendBytes(recorderRecords(file.readBytes()))
                    }
                }.onFailure { Timber.tag(TAG).w(it, "Could not attach recorder file ${file.name}") }
                // The recorder file is deleted whether it was attached, had no matching map or
                // failed to read.
                file.delete()
            }
        }
    }

    /**
     * Without a sidecar, the map itself is returned and tmp stays unused. Otherwise tmp gets the
     * map's records up to the first malformed one, followed by the sidecar bytes unchanged, so
     * readInfo and writeDelta see one combined file.
     */
    @Throws(IOException::class)
    internal fun withRecorderRecords(map: File, tmp: File): File {
        val sidecar = recorderSidecar(map)
        if (!sidecar.isFile) return map
        val records = ByteArrayOutputStream()
        forEachRecord(map.readBytes()) { _, _, raw -> records.write(raw) }
        records.write(sidecar.readBytes())
        tmp.writeBytes(records.toByteArray())
        return tmp
    }

    /**
     * Copies the records of [source] that were not sent yet to [target]:
     * entries whose block is not in [sent], indirect branch pairs not in
     * [sentPairs], enabled extension records with new bits, opaque extension
     * records and new executed blocks. Returns the number of entries written -
     * zero means there are no new entries.
     */
    @Throws(IOException::class)
    internal fun writeDelta(
        source: File,
        target: File,
        sent: Set<Long>,
        sentPairs: Set<Long> = emptySet(),
        indirectEnabled: Boolean = false,
        extensionMask: Int = 0,
        sentExtensions: Map<Long, Int> = emptyMap(),
        sentExecuted: FexExecutedBlocks.BlockSet = FexExecutedBlocks.BlockSet(),
        maxExecutedBlocks: Int = 2_097_152,
    ): Int {
        // The whole source is held in memory, and the output buffer starts at the source's size.
        val bytes = source.readBytes()
        val out = ByteArrayOutputStream(bytes.size)
        val newEntries = Ref.IntRef()
        val pendingExtensions = LinkedHashMap<Long, PendingExtension>()
        val newExecuted = FexExecutedBlocks.BlockSet()
        // forEachRecord hands each record to this visitor, built from the same mask, collectors,
        // output stream, ledgers and entry counter that onBlock takes.
        val visit = FexCodeMapsLambda(
            extensionMask, newExecuted, pendingExtensions, out, sent, indirectEnabled, sentPairs, newEntries,
        )
        forEachRecord(bytes) { fileId, recordType, raw -> visit(fileId, recordType, raw) }
        // Merged extensions are written only after every record is seen, in first-seen order, each
        // with its full merged bits when extensionIsNew finds something beyond the ledger. For
        // example, ledger bits 0b0101 and merged bits 0b0110 leave 0b0010 new, so 0b0110 is
        // written.
        for ((key, pending) in pendingExtensions) {
            if (!extensionIsNew(pending.kind, pending.bits, sentExtensions[key])) continue
            out.write(
                extensionRecord(pending.kind, pending.fileId, pending.offset, pending.bits),
            )
        }
        // Executed blocks go out as one encoded set holding those missing from sentExecuted, with
        // the room left under maxExecutedBlocks passed along.
        if (newExecuted.size > 0) {
            out.write(
                sentExecuted.missingFrom(newExecuted, (maxExecutedBlocks - sentExecuted.size))
                    .encode(),
            )
        }
        target.writeBytes(out.toByteArray())
        // Only entries count. Indirect branches and extensions written to target are not included,
        // so callers also inspect the delta itself.
        return newEntries.element
    }

    /**
     * One record of a map as [writeDelta] reduces it: an extension record is merged, queued for
     * the executed-block pass, copied or dropped; any other record is copied unless the ledgers
     * show it sent. [newEntries] counts the entries copied.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun onBlock(
        extensionMask: Int,
        newExecuted: FexExecutedBlocks.BlockSet,
        pendingExtensions: LinkedHashMap<*, *>,
        out: ByteArrayOutputStream,
        sent: Set<*>,
        indirectEnabled: Boolean,
        sentPairs: Set<*>,
        newEntries: Ref.IntRef,
        fileId: Long,
        recordType: Int,
        raw: ByteArray,
    ): Any? {
        // The collectors arrive untyped; the pending map holds PendingExtension values keyed by
        // extensionKey.
        val pendingByKey = pendingExtensions as LinkedHashMap<Long, PendingExtension>
        if (fileId == -1L && recordType == OPTIONAL_ENTRY_EXTENSION) {
            // A malformed extension record is dropped.
            val extension = parseExtension(raw) ?: return null
            // Kinds whose bit is missing from extensionMask are dropped, and kinds outside 1..31
            // have no bit and are always dropped. With mask 0b1, only kind-1 records pass.
            if ((extensionMask and extensionBit(extension.kind)) == 0) return null
            val executed = extension.executed
            // Executed blocks are not copied here; they are gathered for writeDelta's encoded
            // block set.
            if (executed != null) {
                newExecuted.add(executed)
            } else if (extension.known) {
                val key = extensionKey(extension.kind, extension.fileId, extension.offset)
                val pending = pendingByKey.getOrPut(key) {
                    PendingExtension(extension.kind, extension.fileId, extension.offset, 0)
                }
                pending.bits = mergeExtensionBits(
                    extension.kind,
                    pending.bits,
                    extension.bits,
                )
            } else if (isOpaque(extension)) {
                // Opaque records, of an unlisted kind or of a version other than 1, are copied
                // raw. A version-1 record of a listed kind that is still not known, such as one
                // with a payload other than 16 bytes, falls through and is dropped.
                out.write(raw)
            }
            return null
        }
        // Entries are skipped when their block key is in sent, and indirect branches when their
        // capture is off or the pair was sent. Library and main-executable records are always
        // copied.
        val alreadySent = when (fileId) {
            -1L -> recordType == INDIRECT_BRANCH_RECORD &&
                (!indirectEnabled || pairKey(raw) in sentPairs)
            else -> blockKey(fileId, recordType) in sent
        }
        if (!alreadySent) {
            out.write(raw)
            // Only entries raise the count; copied records with file id -1 do not.
            if (fileId != -1L) newEntries.element++
        }
        return null
    }

    /**
     * Uploads the container's pending code maps, newest first, each reduced to
     * what this container has not sent yet. Maps of custom games are deleted
     * without uploading.
     */
    @Throws(JSONException::class)
    fun uploadAfterSession(context: Context, container: Container, containerId: String, sessionLengthSec: Int?) {
        if (!captureEnabled(context, container)) return
        val mapDir = codeMapDir(container)
        // If the directory cannot be listed, nothing runs, not even recorder attachment.
        val maps = mapDir.listFiles { f -> f.isFile && f.name.endsWith(".bin") } ?: return
        // Newest first by the time in the name; maps without one sort last.
        val ordered = maps.sortedByDescending { mapStartMs(it) ?: 0L }
        attachRecorderFiles(mapDir, ordered)
        if (ordered.isEmpty()) return
        if (ContainerUtils.extractGameSourceFromContainerId(containerId) == GameSource.CUSTOM_GAME) {
            // Custom-game maps are deleted without upload; their sidecars go at the next
            // attachRecorderFiles.
            ordered.forEach { it.delete() }
            return
        }
        // Maps beyond the 32 newest are deleted unsent.
        val extra = ordered.drop(32)
        extra.forEach {
            Timber.tag(TAG).w("Dropping old code map ${it.name}: more than 32 pending")
            it.delete()
        }
        // The ledgers are read once. Each successful upload adds to these same sets, so later maps
        // in this loop skip what earlier ones sent.
        val sentBlocks = readSentBlocks(container)
        val sentPairs = readSentPairs(container)
        val sentExtensions = readSentExtensions(container)
        val sentExecuted = readSentExecutedBlocks(container)
        val meta = sessionMeta(context, container, containerId, sessionLengthSec)
        val sessions = sessionsDir(container)
        val fileHashes = FexFileHashes(fileHashesFile(container))
        // Both start from the stored preferences and can only be narrowed by server replies during
        // this loop.
        var indirectEnabled = indirectBranchesEnabled()
        var nativeExt = extensionsEnabled()
        var extensionProbeStarted = false
        for (map in ordered.take(32)) {
            // The user may switch uploads off while this runs.
            if (!PrefManager.fexCodeMapUploadEnabled) return
            var mergedFile: File? = null
            var delta: File? = null
            var gz: File? = null
            try {
                // Three temporary files per map, all removed in finally whatever happens.
                val merged = File.createTempFile("codemap-", ".merged", context.cacheDir)
                mergedFile = merged
                val source = withRecorderRecords(map, merged)
                val info = readInfo(source)
                // An unreadable merged map is deleted, and its sidecar goes at the next
                // attachRecorderFiles.
                if (info == null) {
                    Timber.tag(TAG).w("Dropping unreadable code map ${map.name} (${map.length()} B)")
                    map.delete()
                    continue
                }
                val deltaFile = File.createTempFile("codemap-", ".delta", context.cacheDir)
                delta = deltaFile
                // newCount is var because the oversize path below rebuilds the delta.
                var newCount = writeDelta(
                    source,
                    deltaFile,
                    sentBlocks,
                    sentPairs,
                    indirectEnabled,
                    nativeExt,
                    sentExtensions,
                    sentExecuted,
                )
                // deltaInfo can be null when the delta fails readInfo's checks. With no new
                // entries, that case falls into the nothing-new branch through the ?: 0 defaults.
                val deltaInfo = readInfo(deltaFile)
                // A map made purely of already-uploaded records carries nothing new.
                if (newCount == 0 && (deltaInfo?.indirectBranches ?: 0) == 0 &&
                    (deltaInfo?.extensions ?: 0) == 0
                ) {
                    Timber.tag(TAG).i(
                        "Code map ${map.name}: ${info.entries} entries, " +
                            "${info.indirectBranches} indirect branches, " +
                            "${info.extensions} extension records, none new",
                    )
                    map.delete()
                    continue
                }
                // Reached only with new entries, indirect branches or extensions counted, so a
                // null here means the delta failed readInfo's checks.
                if (deltaInfo == null) {
                    Timber.tag(TAG).w("Code map ${map.name}: delta unreadable")
                    map.delete()
                    continue
                }
                val gzipped = File.createTempFile("codemap-", ".gz", context.cacheDir)
                gz = gzipped
                // sha is the SHA-256 of the uncompressed delta, which is also what the size field
                // reports.
                var sha = gzipAndHash(deltaFile, gzipped)
                val gzSize = gzipped.length()
                var finalDelta: MapInfo = deltaInfo
                // The rebuild happens only when the compressed size exceeds 8 MiB and there are
                // executed block records; without such records, an oversize delta is sent as is.
                if (gzSize > 8L * 1024 * 1024 && deltaInfo.executedBlockRecords > 0) {
                    // Too large: rebuild the delta without the executed block records.
                    Timber.tag(TAG).w(
                        "Code map ${map.name}: ${gzipped.length()} B with " +
                            "${deltaInfo.executedBlocks} executed blocks; sending it without them",
                    )
                    // extensionBit(1) is 1, so this clears only the executed-block kind. The
                    // rebuild overwrites deltaFile and gzipped in place.
                    val withoutExecuted = nativeExt and 1.inv()
                    newCount = writeDelta(
                        source,
                        deltaFile,
                        sentBlocks,
                        sentPairs,
                        indirectEnabled,
                        withoutExecuted,
                        sentExtensions,
                    )
                    // If the rebuilt delta is unreadable, the map is deleted.
                    val retried = readInfo(deltaFile)
                    if (retried == null) {
                        map.delete()
                        continue
                    }
                    finalDelta = retried
                    sha = gzipAndHash(deltaFile, gzipped)
                }
                // Round-tripping through a string gives each map its own copy of the session
                // metadata.
                val uploadMeta = JSONObject(meta.toString()).apply {
                    put("mainExe", finalDelta.mainExe)
                    put("mainFileId", finalDelta.mainFileId)
                    put("bitness", finalDelta.bitness)
                    put("entries", finalDelta.entries)
                    put("libraries", finalDelta.libraries)
                    put("indirectBranches", finalDelta.indirectBranches)
                    put("size", deltaFile.length())
                    put("sha256", sha)
                    // The options are those of the newest session that started no later than this
                    // map.
                    putSessionOptions(this, sessionOptionsFor(sessions, map))
                }
                // Library hashing failures are logged, and the upload goes ahead without
                // libraryHashes.
                val libraries = runCatching {
                    libraryHashes(deltaFile.readBytes(), { candidate ->
                        FexCodePages.hostFile(container.rootDir, container.drives, candidate)
                    }, fileHashes)
                }.getOrElse {
                    Timber.tag(TAG).w(it, "Could not hash the libraries of ${map.name}")
                    null
                }
                // The hash cache is saved after every map, whether or not hashing succeeded.
                fileHashes.save()
                if (libraries != null && libraries.length() > 0) {
                    uploadMeta.put("libraryHashes", libraries)
                }
                when (val r = CodeMapApi.upload(uploadMeta, gzipped)) {
                    is ApiResult.Success -> {
                        Timber.tag(TAG).i(
                            "Uploaded code map ${map.name}: $newCount new of ${info.entries} entries, " +
                                "${finalDelta.indirectBranches} new of ${info.indirectBranches} indirect branches, " +
                                "${finalDelta.extensions} new of ${info.extensions} extension records, " +
                                "${finalDelta.executedBlocks} new of ${info.executedBlocks} executed blocks -> ${r.data.key}",
                        )
                        // On success, the map is deleted and the delta's records join the ledgers
                        // on disk and in memory.
                        map.delete()
                        appendSentBlocks(container, deltaFile, sentBlocks)
                        appendSentPairs(container, deltaFile, sentPairs)
                        appendSentExtensions(container, deltaFile, sentExtensions)
                        appendSentExecutedBlocks(container, deltaFile, sentExecuted)
                        // Any indirect-branch figure in the reply turns acceptance on in the
                        // preferences; indirectEnabled for the rest of this loop is left
                        // unchanged.
                        if (r.data.indirectBranches != null && !PrefManager.fexCodeMapIndirectAccepted) {
                            PrefManager.fexCodeMapIndirectAccepted = true
                        }
                        val acceptedExtensions = r.data.extensions
                        if (acceptedExtensions != null) {
                            // The reply's extension value is used as a mask in the extensionBit
                            // layout.
                            val accepted = acceptedExtensions.toInt()
                            // After a rejected extension probe the stored value stays off.
                            if (!extensionProbeStarted) {
                                if (accepted != PrefManager.fexCodeMapExtensions) {
                                    PrefManager.fexCodeMapExtensions = accepted
                                }
                            }
                            // The AND means the mask for later maps in this run can lose bits but
                            // never gain them.
                            nativeExt = nativeExt and accepted
                        }
                        // A reply without capture options clears the stored ones, because
                        // storeCaptureOptions treats null as empty.
                        storeCaptureOptions(r.data.captureOptions?.mapValues { it.value.toString() })
                        // A reset request clears the first-launch marker only when run counts,
                        // kind 4, are enabled.
                        if (r.data.resetCapture && runCountsEnabled()) {
                            clearFirstRunCountLaunch(container)
                        }
                    }
                    is ApiResult.HttpError -> {
                        Timber.tag(TAG).w("Code map ${map.name} rejected: HTTP ${r.code} ${r.message}")
                        // The checks run in order: a 400 on a delta with extensions turns
                        // extensions off; otherwise one with indirect branches turns those off;
                        // otherwise a 400 or 413 deletes the map. In the first two cases, and for
                        // other status codes, the map stays for a later attempt.
                        if (r.code == 400 && finalDelta.extensions > 0) {
                            // Stop sending extension records.
                            extensionProbeStarted = true
                            PrefManager.fexCodeMapExtensions = 0
                            nativeExt = 0
                        } else if (r.code == 400 && finalDelta.indirectBranches > 0) {
                            PrefManager.fexCodeMapIndirectAccepted = false
                            indirectEnabled = false
                        } else if (r.code == 400 || r.code == 413) {
                            // Retrying would fail the same way.
                            map.delete()
                        }
                    }
                    is ApiResult.NetworkError -> {
                        // Only an IOException stops the loop; other network errors move on to the
                        // next map.
                        Timber.tag(TAG).w("Code map ${map.name} not uploaded: ${r.exception.message}")
                        // Without a connection the remaining maps wait for the next session.
                        if (r.exception is IOException) break
                    }
                }
            } catch (e: Exception) {
                // Any other failure keeps the map for the next session.
                Timber.tag(TAG).w(e, "Code map ${map.name} failed")
            } finally {
                gz?.delete()
                delta?.delete()
                mergedFile?.delete()
            }
        }
    }

    private fun fileHashesFile(container: Container): File {
        return File(container.rootDir, ".jalmetra/fex-codemap-file-hashes.json")
    }

    internal fun libraryHashes(
        map: ByteArray,
        resolve: (guestPath: String) -> File?,
        hashes: FexFileHashes,
    ): JSONArray {
        // File ids seen in library records dedupe the list. An id is marked seen before it is
        // resolved, so a library that cannot be resolved or hashed is not retried under a later
        // record with the same id.
        val result = JSONArray()
        val seen = HashSet<Long>()

        forEachRecord(map) { fileId, recordType, raw ->
            // At most 512 libraries, each file once.
            if (fileId != -1L) return@forEachRecord
            if (recordType != LIBRARY_RECORD || result.length() >= 512) return@forEachRecord

            // The library's file id sits right after the 12-byte record prefix.
            val fid = ByteBuffer.wrap(raw, 12, 8).order(ByteOrder.LITTLE_ENDIAN).getLong()
            if (!seen.add(fid)) return@forEachRecord

            // The guest path comes from FexCodeCaches.recordPath and is mapped to a host file
            // through resolve.
            val file = resolve(FexCodeCaches.recordPath(raw)) ?: return@forEachRecord
            val sha = hashes.sha256(file) ?: return@forEachRecord
            result.put(
                JSONObject()
                    .put("fileId", "%016x".format(fid))
                    .put("size", file.length())
                    .put("sha256", sha),
            )
        }
        return result
    }

    internal fun sentBlocksFile(container: Container): File =
        File(container.rootDir, ".jalmetra/fex-codemap-sent.bin")

    /** Blocks already uploaded; reading also compacts duplicates. */
    private fun readSentBlocks(container: Container): HashSet<Long> {
        val keys = HashSet<Long>()
        val file = sentBlocksFile(container)
        if (!file.isFile) return keys
        val stored = file.readBytes()
        val buf = ByteBuffer.wrap(stored).order(ByteOrder.LITTLE_ENDIAN)
        // Each ledger record is 12 bytes; a short tail is ignored.
        while (buf.remaining() >= RECORD_SIZE) {
            keys.add(blockKey(buf.getLong(), buf.getInt()))
        }
        // Rewrite the file without duplicates once they exceed about 10%.
        val records = stored.size / RECORD_SIZE
        // With 1,000 distinct keys, the file is rewritten only when it holds more than 1,100
        // records.
        if (records > keys.size + keys.size / 10) {
            runCatching {
                val out = ByteBuffer.allocate(keys.size * RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                val written = HashSet<Long>(keys.size)
                // The second pass keeps the first record for each key, in file order.
                buf.rewind()
                while (buf.remaining() >= RECORD_SIZE) {
                    val fid = buf.getLong()
                    val off = buf.getInt()
                    if (written.add(blockKey(fid, off))) {
                        out.putLong(fid).putInt(off)
                    }
                }
                // If the rewrite fails, it is only logged, and the keys already read are still
                // returned.
                file.writeBytes(out.array())
                Timber.tag(TAG).i("Compacted the sent-block file: $records -> ${written.size} records")
            }.onFailure { Timber.tag(TAG).w(it, "Could not compact the sent-block file") }
        }
        return keys
    }

    /** Records the keys of this session's uploaded entries so the next one skips them. */
    private fun appendSentBlocks(container: Container, delta: File, keys: MutableSet<Long>) {
        runCatching {
            val out = ByteArrayOutputStream()
            // For entries, the type slot holds the offset, so the lambda names it that.
            forEachRecord(delta.readBytes()) { fileId, offset, _ ->
                if (fileId != -1L) {
                    // The in-memory set is updated too, so later maps in the same run skip these
                    // entries.
                    keys.add(blockKey(fileId, offset))
                    out.write(
                        ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                            .putLong(fileId).putInt(offset).array(),
                    )
                }
            }
            val file = sentBlocksFile(container)
            file.parentFile?.mkdirs()
            // The ledger is appended even when the delta had no entries; an empty append still
            // creates the file.
            file.appendBytes(out.toByteArray())
        }.onFailure { Timber.tag(TAG).w(it, "Could not update the sent-block file") }
    }

    internal fun sentPairsFile(container: Container): File =
        File(container.rootDir, ".jalmetra/fex-codemap-sent-indirect.bin")

    private fun readSentPairs(container: Container): HashSet<Long> {
        val keys = HashSet<Long>()
        val file = sentPairsFile(container)
        if (!file.isFile) return keys
        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Each 24-byte record is rebuilt into the same key that pairKey(raw) gives. This ledger is
        // never compacted.
        while (buf.remaining() >= PAIR_RECORD_SIZE) {
            keys.add(pairKey(buf.getLong(), buf.getInt(), buf.getLong(), buf.getInt()))
        }
        return keys
    }

    private fun appendSentPairs(container: Container, delta: File, keys: MutableSet<Long>) {
        runCatching {
            val out = ByteArrayOutputStream()
            forEachRecord(delta.readBytes()) { fileId, recordType, raw ->
                if (fileId == -1L &&
                    recordType == INDIRECT_BRANCH_RECORD
                ) {
                    keys.add(pairKey(raw))
                    // Only the 24-byte pair after the record prefix is stored, the same layout
                    // readSentPairs reads.
                    out.write(raw, 12, PAIR_RECORD_SIZE)
                }
            }
            if (out.size() > 0) {
                val file = sentPairsFile(container)
                file.parentFile?.mkdirs()
                file.appendBytes(out.toByteArray())
            }
        }.onFailure { Timber.tag(TAG).w(it, "Could not update the sent indirect branch file") }
    }

    private fun pairKey(raw: ByteArray): Long {
        // Reads bytes 12 to 36 of an indirect branch record: source file id, offset, target file
        // id and target offset.
        val buf = ByteBuffer.wrap(raw, 12, PAIR_RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        return pairKey(buf.getLong(), buf.getInt(), buf.getLong(), buf.getInt())
    }

    internal fun sentExtensionsFile(container: Container): File =
        File(container.rootDir, ".jalmetra/fex-codemap-sent-ext.bin")

    private fun readSentExtensions(container: Container): HashMap<Long, Int> {
        val bits = HashMap<Long, Int>()
        val file = sentExtensionsFile(container)
        if (!file.isFile) return bits
        // A read failure leaves the map empty, so every known extension counts as new.
        runCatching { addSentExtensions(bits, file.readBytes()) }
            .onFailure { Timber.tag(TAG).w(it, "Could not read the sent extension file") }
        return bits
    }

    /**
     * Repeated entries for one key are merged with mergeExtensionBits, so an appended ledger keeps
     * its meaning: bits 0b01 and then 0b10 give 0b11.
     */
    internal fun addSentExtensions(sent: MutableMap<Long, Int>, ledger: ByteArray) {
        val buf = ByteBuffer.wrap(ledger).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.remaining() >= EXTENSION_RECORD_SIZE) {
            val fid = buf.getLong()
            val off = buf.getInt()
            val kind = buf.getInt()
            val extBits = buf.getInt()
            val key = extensionKey(kind, fid, off)
            sent[key] = mergeExtensionBits(kind, sent[key] ?: 0, extBits)
        }
    }

    /**
     * Builds ledger records from a delta: known extensions other than executed blocks, as 20-byte
     * file id, offset, kind and bits. Opaque and unreadable extensions never enter the ledger.
     */
    internal fun sentExtensionRecordsOf(map: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        forEachRecord(map) { fileId, recordType, raw ->
            if (fileId != -1L || recordType != OPTIONAL_ENTRY_EXTENSION) return@forEachRecord
            val ext = parseExtension(raw) ?: return@forEachRecord
            if (!ext.known || ext.kind == KIND_EXECUTED_BLOCKS) return@forEachRecord
            out.write(
                ByteBuffer.allocate(EXTENSION_RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(ext.fileId).putInt(ext.offset).putInt(ext.kind).putInt(ext.bits)
                    .array(),
            )
        }
        return out.toByteArray()
    }

    /** Records the extension bits of an uploaded delta. */
    private fun appendSentExtensions(
        container: Container,
        delta: File,
        sent: MutableMap<Long, Int>,
    ) {
        runCatching {
            val records = sentExtensionRecordsOf(delta.readBytes())
            // Nothing is written when the delta held no known extensions.
            if (records.isNotEmpty()) {
                addSentExtensions(sent, records)
                val file = sentExtensionsFile(container)
                file.parentFile?.mkdirs()
                file.appendBytes(records)
            }
        }.onFailure { Timber.tag(TAG).w(it, "Could not update the sent extension file") }
    }

    internal fun sentExecutedBlocksFile(container: Container): File =
        File(container.rootDir, ".jalmetra/fex-codemap-sent-exec.bin")

    private fun readSentExecutedBlocks(container: Container): FexExecutedBlocks.BlockSet {
        val file = sentExecutedBlocksFile(container)
        if (!file.isFile) return FexExecutedBlocks.BlockSet()
        // A read failure starts from an empty set.
        val bytes = runCatching { file.readBytes() }
            .onFailure { Timber.tag(TAG).w(it, "Could not read the sent executed block file") }
            .getOrNull() ?: return FexExecutedBlocks.BlockSet()
        val blocks = executedBlocksOf(bytes)
        // Rewrite a large file in its compact encoding when that saves a quarter.
        if (bytes.size > 64 * 1024) runCatching {
            // This is the same encoding writeDelta appends to deltas.
            val compact = blocks.encode()
            if (compact.size < bytes.size * 3 / 4) {
                file.writeBytes(compact)
                Timber.tag(TAG).i("Compacted the sent executed block file: ${bytes.size} -> ${compact.size} B")
            }
        }.onFailure { Timber.tag(TAG).w(it, "Could not compact the sent executed block file") }
        return blocks
    }

    internal fun executedBlocksOf(map: ByteArray): FexExecutedBlocks.BlockSet {
        val blocks = FexExecutedBlocks.BlockSet()
        forEachRecord(map) { fileId, recordType, raw ->
            if (fileId == -1L && recordType == OPTIONAL_ENTRY_EXTENSION) {
                // Any extension record that decodes as executed blocks is added; all other records
                // are ignored.
                parseExtension(raw)?.executed?.let(blocks::add)
            }
        }
        return blocks
    }

    /** Records the executed blocks of an uploaded delta. */
    private fun appendSentExecutedBlocks(
        container: Container,
        delta: File,
        blocks: FexExecutedBlocks.BlockSet,
    ) {
        runCatching {
            val records = ByteArrayOutputStream()
            forEachRecord(delta.readBytes()) { fileId, recordType, raw ->
                if (fileId != -1L || recordType != OPTIONAL_ENTRY_EXTENSION) {
                    return@forEachRecord
                }
                // Only records that decode as executed blocks are kept.
                val parsed = parseExtension(raw)?.executed ?: return@forEachRecord
                blocks.add(parsed)
                // Raw records are appended, so the ledger is itself a record stream that
                // executedBlocksOf can walk.
                records.write(raw)
            }
            if (records.size() > 0) {
                val file = sentExecutedBlocksFile(container)
                file.parentFile?.mkdirs()
                file.appendBytes(records.toByteArray())
            }
        }.onFailure { Timber.tag(TAG).w(it, "Could not update the sent executed block file") }
    }

    // Kind 8 keeps the larger unsigned value; the other kinds merge their bits.
    internal fun mergeExtensionBits(kind: Int, previous: Int, incoming: Int): Int {
        // Example: previous -1 and incoming 5 give -1, since -1 is the largest unsigned value.
        return if (kind == KIND_MANAGED_METHODS) {
            maxOf(previous.toUInt(), incoming.toUInt()).toInt()
        } else {
            previous or incoming
        }
    }

    /**
     * Decides whether a merged extension goes into a delta. No ledger entry means new. Kind 8 is
     * new once the count reaches ten times the sent one: sent 5 needs 50, and sent 0 always
     * passes. Other kinds are new when they hold a bit the ledger lacks.
     */
    internal fun extensionIsNew(kind: Int, current: Int, sent: Int?): Boolean {
        if (sent == null) return true
        return if (kind == KIND_MANAGED_METHODS) {
            current.toUInt().toLong() >= sent.toUInt().toLong() * 10
        } else {
            (sent.inv() and current) != 0
        }
    }

    /**
     * Folds the kind into the block key, so records of different kinds at one location get
     * different keys.
     */
    private fun extensionKey(kind: Int, fileId: Long, offset: Int): Long =
        blockKey(fileId, offset) * 7 + kind

    /**
     * Opaque means onBlock copies the record raw: any kind other than 1, 2, 3 and 8, or one of
     * those with a version other than 1.
     */
    internal fun isOpaque(extension: Extension): Boolean = when (extension.kind) {
        KIND_EXECUTED_BLOCKS -> extension.version != 1
        KIND_ENTRY_FLAGS,
        KIND_CODE_WRITES,
        KIND_MANAGED_METHODS,
        -> extension.version != 1
        else -> true
    }

    /** Parses the extension of a whole extension record; null when it is malformed. */
    internal fun parseExtension(raw: ByteArray): Extension? {
        // raw must include its 12-byte prefix. The buffer wraps the rest, so positions stay
        // absolute indices into raw.
        if (raw.size < 12) return null
        val buf = ByteBuffer.wrap(raw, 12, raw.size - 12).order(ByteOrder.LITTLE_ENDIAN)
        return readExtension(buf)
    }

    /**
     * Reads an extension header (u8 kind, u8 version, u16 reserved, u32 payload
     * length) and skips its payload. Returns null when the payload runs past the
     * buffer; kinds or versions it does not know come back as not known.
     */
    internal fun readExtension(buf: ByteBuffer): Extension? {
        if (buf.remaining() < 8) return null
        // Kind and version are unsigned bytes and the reserved field is skipped. The length is
        // read as unsigned 32-bit, so a large value fails the bounds check instead of going
        // negative.
        val kind = buf.get().toInt() and 0xFF
        val version = buf.get().toInt() and 0xFF
        buf.getShort()
        val len = buf.getInt().toLong() and 0xFFFF_FFFFL
        if (len > buf.remaining()) return null
        val start = buf.position()
        // The buffer is left after the payload even when the content is not understood, so callers
        // can keep walking.
        buf.position(start + len.toInt())

        if (kind == KIND_EXECUTED_BLOCKS) {
            // A kind-1 record of another version, or one that FexExecutedBlocks.decode rejects,
            // comes back not known.
            val record = if (version == 1) {
                // Decoding reads the payload straight from the backing array.
                FexExecutedBlocks.decode(buf.array(), buf.arrayOffset() + start, len.toInt())
            } else {
                null
            } ?: return Extension(kind, version, false, 0L, 0, 0)
            return Extension(
                kind,
                version,
                known = true,
                fileId = record.fileId,
                offset = 0,
                bits = 0,
                executed = record,
            )
        }

        if (kind != KIND_ENTRY_FLAGS &&
            kind != KIND_CODE_WRITES &&
            kind != KIND_MANAGED_METHODS
        ) {
            return Extension(kind, version, false, 0L, 0, 0)
        }
        // Listed kinds need version 1 and exactly 16 bytes: file id, offset and a 4-byte bits
        // field.
        if (version != 1 || len != 16L) return Extension(kind, version, false, 0L, 0, 0)
        val fileId = buf.getLong(start)
        val offset = buf.getInt(start + 8)
        // Kind 3 keeps only the first bits byte, unsigned; the following three bytes are ignored.
        val bits = if (kind == KIND_CODE_WRITES) {
            buf.get(start + 12).toInt() and 0xFF
        } else {
            buf.getInt(start + 12)
        }
        return Extension(kind, version, known = true, fileId = fileId, offset = offset, bits = bits)
    }

    /** Builds a version-1 extension record with a 16-byte payload. */
    internal fun extensionRecord(kind: Int, fileId: Long, offset: Int, bits: Int): ByteArray {
        // 36 bytes: the 12-byte prefix with file id -1, the 8-byte extension header and the
        // 16-byte payload.
        val out = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
        out.putLong(-1L).putInt(OPTIONAL_ENTRY_EXTENSION)
        out.put(kind.toByte()).put(1.toByte()).putShort(0.toShort()).putInt(16)
        out.putLong(fileId).putInt(offset)
        // Kind 3 writes one bits byte plus three zero bytes, matching what readExtension reads.
        if (kind == KIND_CODE_WRITES) out.put(bits.toByte()).put(0.toByte()).putShort(0.toShort())
        else out.putInt(bits)
        return out.array()
    }

    /** One bounds-checked walk over the map's physical records. */
    internal fun forEachRecord(bytes: ByteArray, visit: (fileId: Long, recordType: Int, raw: ByteArray) -> Unit) {
        // Parses like readInfo but stops quietly at a truncated or unknown record, so visit sees
        // only the complete records before it.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.remaining() >= 12) {
            val start = buf.position()
            val fileId = buf.getLong()
            val recordType = buf.getInt()
            // Entries need no more reading than the 12-byte prefix.
            if (fileId == -1L) {
                when (recordType) {
                    OPTIONAL_ENTRY_EXTENSION -> if (readExtension(buf) == null) return
                    INDIRECT_BRANCH_RECORD -> if (buf.remaining() < 24) return else buf.position(buf.position() + 24)
                    LIBRARY_RECORD -> {
                        if (buf.remaining() < 8) return
                        buf.getLong()
                        var nul = buf.position()
                        // The same NUL search and four-byte alignment as in readInfo.
                        while (nul < buf.limit() && buf.get(nul) != 0.toByte()) nul++
                        if (nul >= buf.limit()) return
                        val next = (nul + 4) and 3.inv()
                        if (next > buf.limit()) return
                        buf.position(next)
                    }
                    -18, -17 -> if (buf.remaining() < 8) return else buf.getLong()
                    else -> return  // unknown record: stop
                }
            }
            // raw is a fresh copy of the whole record, prefix included.
            visit(fileId, recordType, bytes.copyOfRange(start, buf.position()))
        }
    }

    @Throws(JSONException::class)
    private fun sessionMeta(
        context: Context,
        container: Container,
        containerId: String,
        sessionLengthSec: Int?,
    ): JSONObject {
        val meta = JSONObject()
        meta.put("store", ContainerUtils.extractGameSourceFromContainerId(containerId).name)
        // A game id that cannot be parsed becomes 0, and an unresolved name becomes Unknown.
        meta.put(
            "gameId",
            runCatching { ContainerUtils.extractGameIdFromContainerId(containerId) }.getOrDefault(0).toInt(),
        )
        meta.put("gameName", runCatching { ContainerUtils.resolveGameName(containerId) }.getOrDefault("Unknown"))
        meta.put("fexVersion", container.getFEXCoreVersion())
        meta.put("deviceModel", Build.MODEL)
        meta.put("deviceManufacturer", Build.MANUFACTURER)
        meta.put("socName", HardwareUtils.SOCName ?: JSONObject.NULL)
        // A blank or missing renderer string is sent as unknown.
        meta.put("gpuName", GPUInformation.getRenderer(context)?.takeIf { it.isNotBlank() } ?: "unknown")
        meta.put("androidVersion", Build.VERSION.RELEASE)
        meta.put("appVersion", "1.4.2")
        meta.put("sessionLengthSec", sessionLengthSec ?: JSONObject.NULL)

        val gameSource = ContainerUtils.extractGameSourceFromContainerId(containerId)
        // Any failure building the store build id just leaves the field out.
        val storeBuildId = runCatching {
            OptimizeIdentity.build(
                gameSource,
                ContainerUtils.extractGameIdFromContainerId(containerId),
                container.drives?.let(ContainerUtils::getADrivePath)?.let(::File),
            )
        }.getOrNull()
        if (storeBuildId != null) {
            meta.put("storeBuildId", storeBuildId)
        }
        // Wrapper and driver names are cut to 64 characters and omitted when empty.
        container.getDXWrapper()?.takeIf(String::isNotEmpty)?.let {
            meta.put("dxWrapper", it.take(64))
        }
        container.graphicsDriver?.takeIf(String::isNotEmpty)?.let {
            meta.put("graphicsDriver", it.take(64))
        }
        return meta
    }

    @Throws(JSONException::class)
    internal fun putSessionOptions(meta: JSONObject, options: JSONObject?) {
        // A missing options object, or a missing or empty preset, gives JSON null.
        meta.put("fexPreset", options?.optString("preset")?.ifEmpty { null } ?: JSONObject.NULL)
        for ((wire, option) in SESSION_OPTIONS) {
            // Only the strings 1 and 0 become booleans; anything else, including a missing option,
            // is null. Example: TSOEnabled=1 gives fexTsoEnabled true.
            meta.put(wire, when (options?.optString(option)) {
                "1" -> true
                "0" -> false
                else -> JSONObject.NULL
            })
        }
    }

    private fun sessionsDir(container: Container): File =
        File(container.rootDir, ".jalmetra/fex-codemap-sessions")

    // The name's last part is a FILETIME: 100 ns ticks since 1601.
    internal fun mapStartMs(map: File): Long? =
        map.name.removeSuffix(".bin").substringAfterLast('.').toLongOrNull()
            ?.let { (it - 116_444_736_000_000_000L) / 10_000 }

    /** Stores the FEX options a session starts with, for the maps it writes. */
    fun writeSessionConfig(container: Container, preset: String?, options: Map<String, String>) {
        // Failures are only logged, so a session still starts without its options file. The file
        // is named by the current time, which sessionOptionsFor compares with map start times.
        runCatching {
            writeSessionOptions(sessionsDir(container), System.currentTimeMillis(), preset, options)
        }.onFailure { Timber.tag(TAG).w(it, "Could not store the session's FEX options") }
    }

    private fun storeCaptureOptions(captureOptions: Map<String, String>?) {
        val kept = filterCaptureOptions(captureOptions ?: emptyMap())
        // An empty filtered set is stored as an empty string rather than as an empty JSON object.
        val next = if (kept.isEmpty()) "" else JSONObject(kept).toString()
        // The preference is written only when it changes.
        if (next != PrefManager.fexCodeMapCaptureOptions) {
            PrefManager.fexCodeMapCaptureOptions = next
        }
    }

    internal fun filterCaptureOptions(options: Map<String, String>): Map<String, String> {
        // Keeps the first 16 valid options in the map's iteration order.
        return options.filter { (name, value) -> isCaptureOption(name, value) }
            .entries.take(16).associate { it.key to it.value }
    }

    // Upper-case identifiers with the code-map prefix, and printable ASCII values.
    internal fun isCaptureOption(name: String, value: String): Boolean =
        name.length in (OPT_PREFIX.length + 1)..64 && name.startsWith(OPT_PREFIX) &&
            name !in APP_CAPTURE_OPTIONS &&
            name.all { it in 'A'..'Z' || it in '0'..'9' || it == '_' } &&
            value.length in 1..64 && value.all { it in ' '..'~' }

    @JvmStatic
    fun captureOptions(): Map<String, String> = parseCaptureOptions(PrefManager.fexCodeMapCaptureOptions)

    /**
     * Empty or invalid JSON gives no options. Values are read with optString and filtered again,
     * so a stored value is held to the same rules as a fresh one.
     */
    internal fun parseCaptureOptions(stored: String): Map<String, String> {
        if (stored.isEmpty()) return emptyMap()
        val json = runCatching { JSONObject(stored) }.getOrNull() ?: return emptyMap()
        val values = LinkedHashMap<String, String>()
        for (name in json.keys()) values[name] = json.optString(name)
        return filterCaptureOptions(values)
    }

    /** The options of the newest session that started at or before the map. */
    internal fun sessionOptionsFor(sessionsDir: File, map: File): JSONObject? {
        // A map without a parsable time gets no options.
        val mapMs = mapStartMs(map) ?: return null
        // Session files are named by their start time in milliseconds. With sessions at 1000 and
        // 2000 and a map starting at 1500, the 1000 file is used. Names that do not parse are
        // ignored.
        val config = sessionsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.mapNotNull { f -> f.name.removeSuffix(".json").toLongOrNull()?.let { it to f } }
            ?.filter { it.first <= mapMs }
            ?.maxByOrNull { it.first }
            ?: return null
        // An unreadable file gives null, which putSessionOptions reports as all-null options.
        return runCatching { JSONObject(config.second.readText()) }.getOrNull()
    }

    /** Writes one session's options and keeps the 32 newest files. */
    @Throws(JSONException::class)
    internal fun writeSessionOptions(
        dir: File,
        createdMillis: Long,
        preset: String?,
        options: Map<String, String>,
    ) {
        // Only the SESSION_OPTIONS names are kept. A null preset is stored as an empty string,
        // which putSessionOptions turns back into null.
        val json = JSONObject().put("preset", preset ?: "")
        for ((_, name) in SESSION_OPTIONS) options[name]?.let { json.put(name, it) }

        dir.mkdirs()
        // Two sessions in the same millisecond write the same file. Afterwards, all .json files
        // are ordered by FexCodeMapsWriteSessionOptionsComparator and every one after the first 32
        // is deleted.
        File(dir, "$createdMillis.json").writeText(json.toString())
        (dir.listFiles { file ->
            file.isFile && file.name.endsWith(".json")
        } ?: emptyArray())
            .sortedWith(FexCodeMapsWriteSessionOptionsComparator())
            .drop(32)
            .forEach { it.delete() }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun gzipAndHash(source: File, target: File): String {
        // The digest covers the uncompressed bytes as read, not the gzip output.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(source).use { input ->
            GZIPOutputStream(FileOutputStream(target)).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        // Each byte becomes two lowercase hex digits.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Record types carried in the type slot of records whose file id is -1.
     */
    private const val OPTIONAL_ENTRY_EXTENSION = -36
    private const val INDIRECT_BRANCH_RECORD = -35
    private const val LIBRARY_RECORD = -1

    /**
     * Extension kinds; extensionBit maps kind k to bit k-1 of the preference mask.
     */
    private const val KIND_EXECUTED_BLOCKS = 1
    private const val KIND_ENTRY_FLAGS = 2
    private const val KIND_CODE_WRITES = 3
    private const val KIND_MANAGED_METHODS = 8

    private const val OPT_PREFIX = "FEX_CODEMAP"

    // fileId + offset.
    private const val RECORD_SIZE = 12
    // Two fileId + offset locations.
    private const val PAIR_RECORD_SIZE = 24
    // fileId + offset + kind + bits.
    private const val EXTENSION_RECORD_SIZE = 20

    /**
     * Combines the file id and the unsigned offset into one Long key; the arithmetic wraps on
     * overflow.
     */
    private fun blockKey(fileId: Long, offset: Int): Long = fileId * 31 + (offset.toLong() and 0xFFFF_FFFFL)

    /**
     * Combines both locations of an indirect branch pair, with offsets taken as unsigned; the
     * arithmetic wraps on overflow.
     */
    private fun pairKey(fileId: Long, offset: Int, targetFileId: Long, targetOffset: Int): Long =
        (((fileId * 1_000_003 + (offset.toLong() and 0xFFFF_FFFFL)) * 1_000_003 +
            targetFileId) * 1_000_003 + (targetOffset.toLong() and 0xFFFF_FFFFL))

    /**
     * Kind 1 gives 1, kind 4 gives 8 and kind 8 gives 128; kinds outside 1..31 give 0.
     */
    internal fun extensionBit(kind: Int): Int =
        if (kind in 1..31) 1 shl (kind - 1) else 0

    /**
     * Directory where the maps are looked for, inside the container's Wine prefix.
     */
    fun codeMapDir(container: Container): File =
        File(container.rootDir, ".wine/drive_c/users/xuser/AppData/Local/fex-emu/codemap/new")

    /**
     * Convenience overload that builds its own ContentsManager.
     */
    @JvmStatic
    fun supportsCodeMaps(context: Context, container: Container): Boolean =
        supportsCodeMaps(context, ContentsManager(context), container)

    @JvmStatic
    fun supportsCodeMaps(
        context: Context,
        contentsManager: ContentsManager,
        container: Container,
    ): Boolean {
        // Code maps need an Arm64EC Wine build, an installed fexcore profile for the container's
        // FEX version, and the offline compiler in that pack.
        if (!WineInfo.fromIdentifier(context, contentsManager, container.wineVersion).isArm64EC) return false
        val profile = contentsManager.getProfileByEntryName(
            "fexcore-" + container.getFEXCoreVersion(),
        ) ?: return false
        return packSupportsCodeCaches(ContentsManager.getInstallDir(context, profile))
    }

    /** Whether the FEX pack ships its offline compiler. */
    @JvmStatic
    fun packSupportsCodeCaches(fexInstallDir: File?): Boolean =
        fexInstallDir != null && File(fexInstallDir, "system32/FEXOfflineCompiler64.exe").isFile

    /** Uploads are switched on and the container's FEX pack supports code maps. */
    @JvmStatic
    fun captureEnabled(context: Context, container: Container): Boolean =
        PrefManager.fexCodeMapUploadEnabled && supportsCodeMaps(context, container)

    @JvmStatic
    fun captureEnabled(
        context: Context,
        contentsManager: ContentsManager,
        container: Container,
    ): Boolean =
        PrefManager.fexCodeMapUploadEnabled && supportsCodeMaps(context, contentsManager, container)

    @JvmStatic
    fun indirectBranchesEnabled(): Boolean = PrefManager.fexCodeMapIndirectAccepted

    @JvmStatic
    fun extensionsEnabled(): Int = PrefManager.fexCodeMapExtensions

    /**
     * Run counts are kind 4 in the extension mask; the next line checks kind 8 for managed
     * methods.
     */
    fun runCountsEnabled(): Boolean = (extensionsEnabled() and extensionBit(4)) != 0

    fun managedMethodsEnabled(): Boolean = (extensionsEnabled() and extensionBit(8)) != 0

    @Throws(IOException::class)
    internal fun markFirstRunCountLaunch(marker: File): Boolean {
        marker.parentFile?.mkdirs()
        // createNewFile is true only when the marker did not exist, so only the first call after a
        // clear returns true.
        return marker.createNewFile()
    }

    /**
     * Deleting the marker lets the next markFirstRunCountLaunch return true again.
     */
    internal fun clearFirstRunCountLaunch(marker: File): Boolean = marker.delete()

    private fun clearFirstRunCountLaunch(container: Container) {
        runCatching {
            clearFirstRunCountLaunch(File(container.rootDir, ".jalmetra/fex-codemap-run-counts-launch"))
        }.onFailure { Timber.tag(TAG).w(it, "Could not clear the first launch with run counts") }
    }

    /** Marks the first launch with run counts; true only when the marker was created now. */
    fun markFirstRunCountLaunch(container: Container): Boolean =
        runCatching {
            // Any failure, including an I/O error, gives false.
            markFirstRunCountLaunch(File(container.rootDir, ".jalmetra/fex-codemap-run-counts-launch"))
        }.onFailure { Timber.tag(TAG).w(it, "Could not mark the first launch with run counts") }
            .getOrDefault(false)
}
