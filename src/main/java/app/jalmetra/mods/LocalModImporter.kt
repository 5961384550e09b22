package app.jalmetra.mods

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex

/** An archive the importer cannot unpack. */
class UnsupportedModArchiveException(message: String) : IOException(message)

/**
 * Imports a mod that the user picked on the device (an archive, loose files or a folder, through
 * the system's document picker) into the game's mod cache.
 */
internal object LocalModImporter {
    /** One picked document: its uri, its path inside the selection, and its size when known. */
    data class SourceEntry(val uri: Uri, val relativePath: String, val directory: Boolean, val sizeBytes: Long? = null)

    data class DocumentMetadata(val displayName: String, val sizeBytes: Long?)

    data class CopyResult(val copiedBytes: Long, val fingerprint: String)

    /** Duplicate checks and registrations run one at a time, so two imports of one content can't both pass. */
    val contentRegistrationMutex = Mutex()

    suspend fun inspectArchive(context: Context, uri: Uri): LocalModSourceSelection = inspectArchiveSelection(context, uri)

    suspend fun inspectFiles(context: Context, uris: List<Uri>): LocalModSourceSelection = inspectFilesSelection(context, uris)

    suspend fun inspectFolder(context: Context, uri: Uri): LocalModSourceSelection = inspectFolderSelection(uri, context)

    suspend fun importMod(
        context: Context,
        request: LocalModImportRequest,
        sourceUris: List<Uri>,
        onProgress: (ModImportProgress) -> Unit,
    ): ModInstall = importMod3(context, request, sourceUris, onProgress)

    fun checkCanceled(context: Context, installId: String) {
        if (ModDownloadRegistry.isCancelRequested(installId)) {
            throw ModImportCanceledException(context.getString(R.string.nexus_import_canceled))
        }
    }

    /** The request's distinct sources; a blank field or too many sources for the type is refused. */
    fun validateImportRequest(context: Context, request: LocalModImportRequest, uris: List<Uri>, requireSource: Boolean): List<Uri> {
        val sources = uris.distinct()
        val tooMany = request.sourceType != LocalModSourceType.FILES && sources.size > 1
        if (request.installId.isBlank() || request.appId.isBlank() || request.modName.isBlank() || tooMany || (requireSource && sources.isEmpty())) {
            throw IOException(context.getString(R.string.local_mod_invalid_request))
        }
        return sources
    }

    fun safeFileName(name: String): String =
        name.replace(Regex("[^A-Za-z0-9._ ()-]"), "_").trim().ifEmpty { "mod" }.truncateAtCodePointBoundary(120)

    /** A stored install can be continued by [request] when it is for the same game and source type. */
    fun isCompatibleExistingInstall(existing: ModInstall?, request: LocalModImportRequest): Boolean =
        existing == null || (existing.appId == request.appId && existing.source == request.sourceType.installSource.name)

    /** The size of a staged snapshot whose copy finished before the import was interrupted. */
    fun recoverInterruptedPromotion(context: Context, previous: ModInstall?, staging: File, extracted: File): Long? =
        NexusModManager.directorySize(staging).takeIf { staging.isDirectory && NexusImportState.hasCompletedDownload(previous, it) }

    fun copyArchive(
        context: Context,
        request: LocalModImportRequest,
        uri: Uri,
        partial: File,
        onProgress: (ModImportProgress) -> Unit,
        checkCanceled: () -> Unit,
    ): CopyResult {
        val total = queryOpenDocument(context, uri).sizeBytes ?: request.sizeBytes
        val digest = MessageDigest.getInstance("SHA-256")
        partial.parentFile?.mkdirs()
        val copied = (openLocalInputStream(context, uri, IOException(context.getString(R.string.local_mod_unreadable)))
            ?: throw IOException(context.getString(R.string.local_mod_unreadable))).use { input ->
            partial.outputStream().use { output -> copyStream(input, output, digest, 0, total, onProgress, checkCanceled) }
        }
        if (copied == 0L) throw IOException(context.getString(R.string.local_mod_empty))
        return CopyResult(copied, digest.digest().toHex())
    }

    /** Copies the picked files, or the picked folder's tree, into [staging]. */
    fun copyContentSnapshot(
        context: Context,
        request: LocalModImportRequest,
        uris: List<Uri>,
        staging: File,
        onProgress: (ModImportProgress) -> Unit,
        checkCanceled: () -> Unit,
    ): CopyResult {
        val entries = when (request.sourceType) {
            LocalModSourceType.FOLDER -> enumerateFolder(context = context, treeUri = uris.single(), checkpoint = checkCanceled)
            else -> enumerateLooseFiles(context = context, uris = uris, checkpoint = checkCanceled)
        }.sortedWith(LocalModImporterSnapshotComparator())
        val total = declaredTotalBytes(context, entries.filterNot { it.directory })
        staging.deleteRecursively()
        staging.mkdirs()
        val fingerprint = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        for (entry in entries) {
            checkCanceled()
            val target = ModTargetResolver.resolveWithin(staging, entry.relativePath)
                ?: throw IOException(context.getString(R.string.local_mod_unreadable))
            if (entry.directory) {
                target.mkdirs()
                continue
            }
            target.parentFile?.mkdirs()
            val fileDigest = MessageDigest.getInstance("SHA-256")
            val read = (openLocalInputStream(context, entry.uri, IOException(context.getString(R.string.local_mod_unreadable)))
                ?: throw IOException(context.getString(R.string.local_mod_unreadable))).use { input ->
                target.outputStream().use { output -> copyStream(input, output, fileDigest, copied, total, onProgress, checkCanceled) }
            }
            copied += read
            fingerprint.update("${entry.relativePath.lowercase()}:${fileDigest.digest().toHex()}\n".toByteArray())
        }
        if (entries.none { !it.directory }) throw IOException(context.getString(R.string.local_mod_empty_folder))
        return CopyResult(copied, fingerprint.digest().toHex())
    }

    /**
     * Refuses content that another import of this game already holds: the new copy and its row
     * are dropped (the install it replaced, if any, stays) and the other install is named.
     */
    suspend fun rejectDuplicate(dao: ModDao, install: ModInstall, previousInstall: ModInstall?, partial: File, staging: File) {
        val duplicate = dao.getInstallsForApp(install.appId).firstOrNull {
            it.installId != install.installId && it.source == install.source && install.archiveSha256.isNotBlank() &&
                it.archiveSha256 == install.archiveSha256 && it.status != "ERROR" && it.status != "CANCELED"
        } ?: return
        partial.delete()
        staging.deleteRecursively()
        if (previousInstall == null) {
            dao.deleteInstall(install.installId)
        } else {
            dao.upsertInstall(previousInstall)
        }
        throw DuplicateLocalModContentException(duplicate)
    }

    /** An archive that could not be unpacked is not kept for a retry. */
    fun shouldDiscardStagedArchive(error: Exception): Boolean =
        error is UnsupportedModArchiveException || error is java.util.zip.ZipException || error.cause is java.util.zip.ZipException

    fun queryOpenDocument(context: Context, uri: Uri): DocumentMetadata {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path.orEmpty())
            return DocumentMetadata(file.name, file.length().takeIf { file.isFile })
        }
        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val size = cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !cursor.isNull(it) }?.let(cursor::getLong)
                DocumentMetadata(cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)).orEmpty(), size)
            }
        }.getOrNull() ?: DocumentMetadata(uri.lastPathSegment.orEmpty().substringAfterLast('/'), null)
    }

    /** The document's stream; null when the provider gives none, [error] (with the cause) when it fails. */
    fun openLocalInputStream(context: Context, uri: Uri, error: IOException): InputStream? = try {
        if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path.orEmpty()).inputStream() else context.contentResolver.openInputStream(uri)
    } catch (e: Exception) {
        throw error.apply { initCause(e) }
    }

    fun enumerateLooseFiles(context: Context, uris: List<Uri>, checkpoint: () -> Unit): List<SourceEntry> {
        val names = mutableSetOf<String>()
        return uris.distinct().map { uri ->
            checkpoint()
            val metadata = queryOpenDocument(context, uri)
            val base = safeFileName(metadata.displayName)
            // Two picked files with one name keep both, the later one with a number.
            var name = base
            var index = 2
            while (!names.add(name.lowercase())) name = "${base.substringBeforeLast('.')} ($index)${base.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }}".also { index++ }
            SourceEntry(uri, name, directory = false, sizeBytes = metadata.sizeBytes)
        }.also { if (it.isEmpty()) throw IOException(context.getString(R.string.local_mod_empty)) }
    }

    /** Every folder and file under the picked tree, with paths relative to it. */
    fun enumerateFolder(context: Context, treeUri: Uri, checkpoint: () -> Unit): List<SourceEntry> {
        if (treeUri.scheme == ContentResolver.SCHEME_FILE) {
            val root = File(treeUri.path.orEmpty())
            return root.walkTopDown().filter { it != root }.map {
                checkpoint()
                SourceEntry(Uri.fromFile(it), it.relativeTo(root).invariantSeparatorsPath, it.isDirectory, it.length().takeIf { _ -> it.isFile })
            }.toList()
        }
        val result = mutableListOf<SourceEntry>()
        fun walk(documentId: String, prefix: String) {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
            val columns = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE,
            )
            context.contentResolver.query(children, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    checkpoint()
                    val id = cursor.getString(0)
                    val path = prefix + safeFileName(cursor.getString(1).orEmpty())
                    val directory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                    result += SourceEntry(DocumentsContract.buildDocumentUriUsingTree(treeUri, id), path, directory, if (cursor.isNull(3)) null else cursor.getLong(3))
                    if (directory) walk(id, "$path/")
                }
            }
        }
        walk(DocumentsContract.getTreeDocumentId(treeUri), "")
        return result
    }

    fun queryTreeDocument(context: Context, uri: Uri): DocumentMetadata = queryOpenDocument(context, uri)

    fun declaredTotalBytes(context: Context, entries: List<SourceEntry>): Long =
        entries.filterNot { it.directory }.sumOf { it.sizeBytes ?: queryOpenDocument(context, it.uri).sizeBytes ?: 0L }

    private fun copyStream(
        input: InputStream,
        output: java.io.OutputStream,
        digest: MessageDigest,
        alreadyCopied: Long,
        total: Long,
        onProgress: (ModImportProgress) -> Unit,
        checkCanceled: () -> Unit,
    ): Long {
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            checkCanceled()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            copied += read
            val done = alreadyCopied + copied
            onProgress(ModImportProgress("Copying", done, total, if (total > 0) (done.toFloat() / total).coerceAtMost(1f) else null))
        }
        return copied
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}

/** Unpacks or promotes an import's copied content into its extracted folder and registers it. */
internal object LocalModImportPipeline {
    /** Unpacks the copied archive [partial] through [staging] into [extracted]; the archive then takes its final name. */
    suspend fun extractAndRegister(
        context: Context,
        install: ModInstall,
        partial: File,
        extracted: File,
        staging: File,
        onProgress: (ModImportProgress) -> Unit,
        checkCanceled: () -> Unit,
    ): ModInstall {
        staging.deleteRecursively()
        ModArchiveExtractor.extract(partial, staging, onProgress, checkCanceled)
        checkCanceled()
        if (install.archivePath.isNotBlank() && partial.absolutePath != install.archivePath) {
            replaceWithPreparedFile(partial, File(install.archivePath))
        }
        return registerStagedContent(context, install, staging, extracted, checkCanceled)
    }

    /** Makes [staging] the install's extracted folder and marks the install ready for placement. */
    suspend fun registerStagedContent(context: Context, install: ModInstall, staging: File, extracted: File, checkCanceled: () -> Unit): ModInstall {
        checkCanceled()
        val previous = File(extracted.path + ".previous")
        previous.deleteRecursively()
        if (extracted.exists() && !extracted.renameTo(previous)) throw IOException("Could not replace ${extracted.path}")
        if (!staging.renameTo(extracted)) {
            previous.renameTo(extracted)
            throw IOException("Could not move the imported files into place")
        }
        previous.deleteRecursively()
        val now = System.currentTimeMillis()
        val ready = install.copy(status = "READY", extractedPath = extracted.absolutePath, downloadedAt = now, updatedAt = now)
        NexusModManager.dao(context).upsertInstall(ready)
        return ready
    }
}
