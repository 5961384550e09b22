package app.jalmetra.ui.screen.support

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.api.SupportFilesRequest
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** A requested path as found on this device: its [file], or null when there is none. */
internal data class ResolvedPath(val item: SupportFilesRequest.Item, val file: File?)

/** Where a files request stands. */
internal enum class FilesStatus { Idle, Busy, Done, Failed }

/**
 * Finds each path of [request] in the game's install folder, else in the Wine user's home of its
 * container.
 */
internal fun resolvePaths(context: Context, appId: String?, request: SupportFilesRequest): List<ResolvedPath> {
    val roots = appId?.let {
        listOfNotNull(
            SupportGameFiles.installRoot(context, it),
            com.caltania.container.ContainerManager(context).getContainerById(it)
                ?.let { container -> SupportGameFiles.wineUserHome(File(container.rootDir, ".wine")) },
        )
    }.orEmpty()
    return request.files.map { item ->
        ResolvedPath(item, roots.map { File(it, item.path) }.firstOrNull { if (item.list) it.isDirectory else it.isFile })
    }
}

/** Sends the listings of the [rows] folders (names to their depth) to the conversation. */
internal fun sendListings(
    scope: CoroutineScope,
    status: MutableState<FilesStatus>,
    rows: List<ResolvedPath>,
    states: SnapshotStateMap<String, UploadState>,
    conversationId: String,
    request: SupportFilesRequest,
    uploadJob: MutableState<Job?>,
) {
    status.value = FilesStatus.Busy
    uploadJob.value = scope.launch {
        val listings = JSONArray()
        for (row in rows) {
            val dir = row.file ?: continue
            states[row.item.path] = UploadState.Listing
            val names = withContext(Dispatchers.IO) {
                dir.walkTopDown().maxDepth(row.item.depth).drop(1).take(2000)
                    .map { it.relativeTo(dir).path + if (it.isDirectory) "/" else "" }.toList()
            }
            listings.put(JSONObject().put("path", row.item.path).put("entries", JSONArray(names)))
            states[row.item.path] = UploadState.Listed(names.size)
        }
        val raw = SupportApi.call(
            "/api/app/conversations/$conversationId/files",
            JSONObject().put("request_id", request.requestId).put("listings", listings),
        )
        status.value = if (raw?.code in 200..299) FilesStatus.Idle else FilesStatus.Failed
        uploadJob.value = null
    }
}

/**
 * Uploads the [uploadable] files (each up to its request's size limit): hashes them, asks the
 * relay where to put them, and sends each to its signed URL.
 */
internal fun upload(
    scope: CoroutineScope,
    status: MutableState<FilesStatus>,
    uploadable: List<ResolvedPath>,
    conversationId: String,
    request: SupportFilesRequest,
    states: SnapshotStateMap<String, UploadState>,
    uploadJob: MutableState<Job?>,
) {
    status.value = FilesStatus.Busy
    uploadJob.value = scope.launch {
        val sizes = uploadable.associate { it.item.path to minOf(it.file!!.length(), it.item.maxBytes) }
        val hashes = uploadable.associate { row ->
            states[row.item.path] = UploadState.Hashing(0f)
            row.item.path to withContext(Dispatchers.IO) { sha256(row.file!!, sizes.getValue(row.item.path)) }
        }
        val files = JSONArray()
        for (row in uploadable) {
            files.put(JSONObject().put("path", row.item.path).put("size", sizes[row.item.path]).put("sha256", hashes[row.item.path]))
        }
        val raw = SupportApi.call(
            "/api/app/conversations/$conversationId/files",
            JSONObject().put("request_id", request.requestId).put("files", files),
        )
        val uploads = raw?.takeIf { it.code in 200..299 }?.let { runCatching { JSONObject(it.body).getJSONArray("uploads") }.getOrNull() }
        var failed = uploads == null
        for (i in 0 until (uploads?.length() ?: 0)) {
            val target = uploads!!.getJSONObject(i)
            val row = uploadable.firstOrNull { it.item.path == target.optString("path") } ?: continue
            val size = sizes.getValue(row.item.path)
            val result = SupportApi.uploadToSignedUrl(target.optString("put_url"), hashes.getValue(row.item.path), row.file!!, size) { sent ->
                states[row.item.path] = UploadState.Uploading(if (size > 0) sent.toFloat() / size else 1f)
            }
            states[row.item.path] = if (result is ApiResult.Success) UploadState.Uploaded else UploadState.Failed(result.toString())
            failed = failed || result !is ApiResult.Success
        }
        status.value = if (failed) FilesStatus.Failed else FilesStatus.Done
        uploadJob.value = null
    }
}

private fun sha256(file: File, size: Long): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(256 * 1024)
        var left = size
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
            if (read < 0) break
            digest.update(buffer, 0, read)
            left -= read
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** The card of a message that asks for files: each path with what was found and sent, and the buttons. */
@Composable
internal fun FilesRequestCard(request: SupportFilesRequest, appId: String?, conversationId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val rows = remember(request, appId) { resolvePaths(context, appId, request) }
    val status = remember { mutableStateOf(FilesStatus.Idle) }
    val states = remember { mutableStateMapOf<String, UploadState>() }
    val uploadJob = remember { mutableStateOf<Job?>(null) }
    val listable = rows.filter { it.item.list && it.file != null }
    val uploadable = rows.filter { !it.item.list && it.file != null }
    Column(modifier = Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.support_files_title), style = MaterialTheme.typography.titleSmall)
        request.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        for (row in rows) {
            val state = when (val s = states[row.item.path]) {
                null -> if (row.file == null) stringResource(R.string.support_files_missing) else ""
                is UploadState.Listed -> stringResource(R.string.support_files_listed, s.entries)
                is UploadState.Hashing, is UploadState.Listing -> "…"
                is UploadState.Uploading -> "${(s.progress * 100).toInt()}%"
                UploadState.Uploaded -> stringResource(R.string.support_files_sent)
                is UploadState.Failed -> stringResource(R.string.support_files_failed)
            }
            Text("${row.item.path}  $state", style = MaterialTheme.typography.bodyMedium)
        }
        if (status.value == FilesStatus.Done) Text(stringResource(R.string.support_files_done))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilesRequestCardActions(
                busy = status.value == FilesStatus.Busy,
                uploadJob = uploadJob,
                listable = listable,
                status = status,
                states = states,
                scope = scope,
                conversationId = conversationId,
                request = request,
                canList = request.applicable,
                appId = appId,
                hasFiles = uploadable.isNotEmpty(),
                uploadable = uploadable,
                canUpload = request.applicable,
            )
        }
    }
}

/** Hands [file] to the app the person picks to open or share it. */
internal fun shareFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.support.files", file)
    val send = Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
