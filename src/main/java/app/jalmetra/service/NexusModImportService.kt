package app.jalmetra.service

import android.content.Context
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallSource
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.mods.LocalModImportPipeline
import app.jalmetra.mods.LocalModImporter
import app.jalmetra.mods.ModDownloadRegistry
import app.jalmetra.mods.ModImportCanceledException
import app.jalmetra.mods.ModImportProgress
import app.jalmetra.mods.ModImportStartResult
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusApiException
import app.jalmetra.mods.NexusImportState
import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.NexusModReference
import app.jalmetra.mods.getDownloadLinks
import app.jalmetra.utils.Net
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads Nexus Mods files into a game's mod cache and imports them, and finishes or fails the
 * imports that a closed app left behind.
 */
object NexusModImportService {
    /** Downloads [file] of [modInfo] through its download link and unpacks it as a mod of [appId]. */
    suspend fun importFile(
        context: Context,
        apiClient: NexusApiClient,
        appId: String,
        reference: NexusModReference,
        modInfo: NexusModInfo,
        file: NexusModFile,
        isPremiumAccount: Boolean?,
        onProgress: (ModImportProgress) -> Unit,
    ): ModInstall = withContext(Dispatchers.IO) {
        val dao = NexusModManager.dao(context)
        val existing = dao.getInstallsForApp(appId).firstOrNull {
            it.source == ModInstallSource.NEXUS.name && it.nexusGameDomain == reference.gameDomain && it.nexusModId == reference.modId && it.nexusFileId == file.fileId
        }
        val installId = existing?.installId ?: UUID.randomUUID().toString()
        when (ModDownloadRegistry.tryStart(installId, appId, modInfo.name)) {
            ModImportStartResult.CANCELED_BEFORE_START -> throw ModImportCanceledException(context.getString(R.string.nexus_import_canceled))
            ModImportStartResult.ALREADY_ACTIVE -> throw IOException(context.getString(R.string.local_mod_already_importing))
            ModImportStartResult.STARTED -> Unit
        }
        val cacheRoot = NexusModManager.cacheRoot(context, appId)
        val archive = File(cacheRoot, "archives/" + LocalModImporter.safeFileName("${installId}_${file.fileName}"))
        val partial = NexusModManager.partialFileFor(archive)
        val extracted = File(cacheRoot, "extracted/$installId")
        val staging = File(cacheRoot, "extracted/$installId.tmp")
        val previous = NexusModManager.restorePreviousLocalInstall(context, existing, "")
        var current = ModInstall(
            installId, appId, ModInstallSource.NEXUS.name, reference.gameDomain, reference.modId, file.fileId,
            modName = modInfo.name, fileName = file.fileName, version = file.version, sizeBytes = file.sizeBytes,
            archivePath = archive.absolutePath, extractedPath = extracted.absolutePath, enabled = previous?.enabled != false,
            status = "DOWNLOADING", createdAt = existing?.createdAt ?: System.currentTimeMillis(),
            metadataJson = NexusImportState.importMetadata("", previous),
        )
        val progress = { step: ModImportProgress ->
            ModDownloadRegistry.updateProgress(installId, step)
            onProgress(step)
        }
        val checkCanceled = {
            if (ModDownloadRegistry.isCancelRequested(installId)) throw ModImportCanceledException(context.getString(R.string.nexus_import_canceled))
        }
        try {
            dao.upsertInstall(current)
            val link = apiClient.getDownloadLinks(reference.gameDomain, reference.modId, file.fileId, reference.downloadAuthorization, isPremiumAccount)
                .firstOrNull() ?: throw IOException("Nexus Mods gave no download link")
            archive.parentFile?.mkdirs()
            val bytes = download(link.uri, partial, file.sizeBytes, progress, checkCanceled)
            current = NexusImportState.markDownloadComplete(current.copy(sizeBytes = bytes, status = "IMPORTING"), bytes)
            dao.upsertInstall(current)
            coroutineContext.ensureActive()
            LocalModImportPipeline.extractAndRegister(context, current, partial, extracted, staging, progress, checkCanceled)
        } catch (e: ModImportCanceledException) {
            partial.delete()
            staging.deleteRecursively()
            dao.upsertInstall(NexusImportState.terminalInstall(current, "", ModInstallStatus.CANCELED, e.message.orEmpty(), previous))
            throw e
        } catch (e: IOException) {
            staging.deleteRecursively()
            if (e !is NexusApiException) partial.delete()
            val message = NexusImportState.userMessage(e, context.getString(R.string.local_mod_import_failed))
            dao.upsertInstall(NexusImportState.terminalInstall(current, "", ModInstallStatus.ERROR, message, previous))
            throw e
        } finally {
            ModDownloadRegistry.finish(installId)
        }
    }

    private fun download(url: String, partial: File, expected: Long, onProgress: (ModImportProgress) -> Unit, checkCanceled: () -> Unit): Long =
        Net.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("The download failed (${response.code})")
            val body = response.body ?: throw IOException("The download was empty")
            val total = body.contentLength().takeIf { it > 0 } ?: expected
            var copied = 0L
            body.byteStream().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        checkCanceled()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        onProgress(ModImportProgress("Downloading", copied, total, if (total > 0) (copied.toFloat() / total).coerceAtMost(1f) else null))
                    }
                }
            }
            copied
        }

    /**
     * Imports that stopped with the app: one whose copy or download had finished is unpacked and
     * registered; any other is marked failed so the user can retry it.
     */
    suspend fun resumeInterruptedImports(context: Context) = withContext(Dispatchers.IO) {
        val dao = NexusModManager.dao(context)
        val appIds = File(context.filesDir, "mods").listFiles { f -> f.isDirectory }.orEmpty().map { it.name }
        for (install in appIds.flatMap { dao.getInstallsForApp(it) }) {
            if (install.status !in NexusModManager.resumableImportStatuses || ModDownloadRegistry.get(install.installId) != null) continue
            val extracted = File(install.extractedPath)
            val staging = File(install.extractedPath + ".tmp")
            runCatching {
                check(NexusModManager.hasCompletePendingLocalContent(context, install))
                if (install.archivePath.isNotBlank()) {
                    val partial = NexusModManager.partialFileFor(File(install.archivePath))
                    LocalModImportPipeline.extractAndRegister(context, install, partial, extracted, staging, {}, {})
                } else {
                    LocalModImportPipeline.registerStagedContent(context, install, staging, extracted) {}
                }
            }.onFailure {
                dao.upsertInstall(
                    NexusImportState.terminalInstall(install, "", ModInstallStatus.ERROR, context.getString(R.string.nexus_import_interrupted), null),
                )
            }
        }
    }
}
