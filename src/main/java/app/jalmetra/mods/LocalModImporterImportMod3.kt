/*
 * Imports a user-picked mod, given as one archive or as a set of files or a folder, into the app's
 * per-app cache and returns the ModInstall that the import pipeline produces. It first validates
 * the request, then claims the install id in ModDownloadRegistry, and the finally block releases
 * that claim. It writes an IMPORTING row and copies the source into a .part file or a staging
 * directory. Under a shared mutex it rejects duplicate content, then extracts or promotes the
 * content. Each failure writes a terminal row and clears partial files before rethrowing.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun importMod3(context: Context, request: LocalModImportRequest, sourceUris: List<Uri>, onDetailedProgress: (ModImportProgress) -> Unit): ModInstall {
    // The context is captured here because the lambda below is not suspending, so it cannot read
    // coroutineContext itself.
    val coroutineCtx = coroutineContext
    // Throws on coroutine cancellation or on a request-level cancel for this install id, and is
    // passed to every long copy and registration step so they can stop mid-way.
    val checkCanceled = { coroutineCtx.ensureActive(); LocalModImporter.checkCanceled(context, request.installId) }
    // Validation runs before the registry claim, so a rejected request never takes a slot and
    // never reaches the finally release.
    val validatedSourceUris = LocalModImporter.validateImportRequest(context, request, sourceUris, false)
    // Only STARTED continues. The other two outcomes throw before the try block, so finish is not
    // called for a slot this call never claimed.
    val action = ModDownloadRegistry.tryStart(request.installId, request.appId, request.modName); when (action) {
        ModImportStartResult.CANCELED_BEFORE_START -> throw ModImportCanceledException(context.getString(R.string.nexus_import_canceled))
        ModImportStartResult.ALREADY_ACTIVE -> throw IOException(context.getString(R.string.local_mod_already_importing))
        ModImportStartResult.STARTED -> Unit
    }
    // Keying the archive, staging and extracted paths by installId keeps each import's files
    // apart. An empty URI list is accepted only when a row already exists, which allows resuming
    // without a new source.
    return try { val dao = NexusModManager.dao(context); val cacheRoot = NexusModManager.cacheRoot(context, request.appId); val archives = File(cacheRoot, "archives"); archives.mkdirs(); val archive = File(archives, LocalModImporter.safeFileName("${request.installId}_${request.sourceName}")); val partial = File(archives, "${archive.name}.part"); val extractedDirectory = File(cacheRoot, "extracted/${request.installId}"); val stagingDirectory = File(cacheRoot, "extracted/${request.installId}.tmp"); val sourceType = request.sourceType; val existing = dao.getInstall(request.installId); if (!LocalModImporter.isCompatibleExistingInstall(existing, request)) throw IOException(context.getString(R.string.local_mod_invalid_request)); if (validatedSourceUris.isEmpty() && existing == null) throw LocalModSourceRequiredException(context.getString(R.string.local_mod_reselect))
        val previousInstallForDelete = existing
        // For an archive, the .part length counts as recovered only when hasCompletedDownload
        // accepts it. For files and folders, an interrupted staging promotion is recovered
        // instead. The row is saved as IMPORTING before any copying starts, keeps the earlier
        // createdAt, and stays enabled unless the previous install was explicitly disabled.
        val recoveredExpectedSize = when (sourceType) { LocalModSourceType.ARCHIVE -> partial.length().takeIf { NexusImportState.hasCompletedDownload(previousInstallForDelete, it) }; LocalModSourceType.FILES, LocalModSourceType.FOLDER -> LocalModImporter.recoverInterruptedPromotion(context, previousInstallForDelete, stagingDirectory, extractedDirectory) }; val previousInstall = NexusModManager.restorePreviousLocalInstall(context, existing, context.getString(R.string.local_mod_import_failed)); var current = ModInstall(request.installId, request.appId, request.sourceType.installSource.name, modName = request.modName.trim(), fileName = request.sourceName, version = request.version.trim(), sizeBytes = request.sizeBytes, archivePath = if (request.sourceType == LocalModSourceType.ARCHIVE) archive.absolutePath else "", extractedPath = extractedDirectory.absolutePath, enabled = previousInstall?.enabled != false, status = "IMPORTING", createdAt = existing?.createdAt ?: System.currentTimeMillis(), metadataJson = NexusImportState.importMetadata("", previousInstall), archiveSha256 = existing?.archiveSha256.orEmpty()); if (recoveredExpectedSize != null) current = NexusImportState.markDownloadComplete(current, recoveredExpectedSize); dao.upsertInstall(current); var keepCompletedArchive = request.sourceType == LocalModSourceType.ARCHIVE && recoveredExpectedSize != null
        // In the catches, ModImportCanceledException and OutOfMemoryError write a CANCELED or
        // ERROR row. A duplicate or a coroutine cancellation is rethrown without writing a row.
        // Any other exception deletes the .part file unless it holds a completed archive worth
        // keeping.
        try { checkCanceled()
            val copyResult = when {
                // A stale .part file is deleted before a fresh archive copy. single() throws
                // unless exactly one URI was given.
                validatedSourceUris.isNotEmpty() -> when (sourceType) { LocalModSourceType.ARCHIVE -> { partial.delete(); LocalModImporter.copyArchive(context, request, validatedSourceUris.single(), partial, onDetailedProgress, checkCanceled) }; LocalModSourceType.FILES, LocalModSourceType.FOLDER -> LocalModImporter.copyContentSnapshot(context, request, validatedSourceUris, stagingDirectory, onDetailedProgress, checkCanceled) }
                // With no new source but a recovered copy, the copy step is skipped and the
                // recovered content is reused.
                recoveredExpectedSize != null -> null
                else -> throw LocalModSourceRequiredException(context.getString(R.string.local_mod_reselect))
            }
            // The size and fingerprint are saved before registration, so a later failure can keep
            // the completed archive for a retry. The mutex serialises the duplicate check and
            // registration across imports, so two identical imports cannot both pass
            // rejectDuplicate.
            if (copyResult != null) { current = current.copy(sizeBytes = copyResult.copiedBytes, updatedAt = System.currentTimeMillis(), archiveSha256 = copyResult.fingerprint); current = NexusImportState.markDownloadComplete(current, copyResult.copiedBytes); dao.upsertInstall(current); keepCompletedArchive = request.sourceType == LocalModSourceType.ARCHIVE }; checkCanceled(); val installForRegistration = current; val registrationMutex = LocalModImporter.contentRegistrationMutex; registrationMutex.withLock { checkCanceled(); LocalModImporter.rejectDuplicate(dao, installForRegistration, previousInstall, partial, stagingDirectory)
                // The value of this branch is the function's return value.
                checkCanceled(); when (sourceType) { LocalModSourceType.ARCHIVE -> LocalModImportPipeline.extractAndRegister(context, installForRegistration, partial, extractedDirectory, stagingDirectory, onDetailedProgress, checkCanceled); LocalModSourceType.FILES, LocalModSourceType.FOLDER -> LocalModImportPipeline.registerStagedContent(context, installForRegistration, stagingDirectory, extractedDirectory, checkCanceled) }
            }
        } catch (e: ModImportCanceledException) { stagingDirectory.deleteRecursively(); partial.delete(); val message = e.message ?: context.getString(R.string.nexus_import_canceled); dao.upsertInstall(NexusImportState.terminalInstall(current, "", ModInstallStatus.CANCELED, message, previousInstall)); throw e } catch (e: DuplicateLocalModContentException) { throw e } catch (e: OutOfMemoryError) { stagingDirectory.deleteRecursively(); val message = context.getString(R.string.nexus_archive_memory_error); dao.upsertInstall(NexusImportState.terminalInstall(current, "", ModInstallStatus.ERROR, message, previousInstall)); throw IOException(message, e) } catch (e: CancellationException) { throw e } catch (e: Exception) { stagingDirectory.deleteRecursively(); if (request.sourceType != LocalModSourceType.ARCHIVE || !keepCompletedArchive || LocalModImporter.shouldDiscardStagedArchive(e)) partial.delete(); val message = NexusImportState.userMessage(e, context.getString(R.string.local_mod_import_failed)); dao.upsertInstall(NexusImportState.terminalInstall(current, "", ModInstallStatus.ERROR, message, previousInstall)); throw IOException(message, e) }
    }
    finally { ModDownloadRegistry.finish(request.installId) }
}
