package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.mods.ModTargetResolver
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.utils.ContainerFileImporter
import app.jalmetra.utils.FormatUtils

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The folders of a game's container that the file dialogs browse: its [roots] (the game's
 * folder, the prefix's C: drive, the user's documents), the [root] chosen and the [folder] shown
 * in it. [version] goes up when the listing should be read again.
 */
class ContainerFolderBrowserState internal constructor(val roots: List<ResolvedModTargetRoot>) {
    var root by mutableStateOf(roots.firstOrNull { it.dir.isDirectory })
        private set
    var folder by mutableStateOf(root?.dir)
        private set
    var version by mutableIntStateOf(0)
        private set

    fun open(root: ResolvedModTargetRoot) {
        this.root = root
        folder = root.dir
    }

    /** Shows [dir] when it lies in the chosen root. */
    fun navigate(dir: File) {
        val current = root ?: return
        if (ContainerFileImporter.ensureInside(current.dir, dir)) folder = dir
    }

    /** One folder up, never above the root. */
    fun up() {
        val current = folder ?: return
        if (current != root?.dir) current.parentFile?.let(::navigate)
    }

    fun refresh() {
        version++
    }

    /** Shows [dir] and reads it again. */
    fun refresh(dir: File) {
        navigate(dir)
        version++
    }

    /** [file] as the user knows it: its root's name and the path below it ("C: drive/users/xuser"). */
    fun displayPath(file: File): String {
        val current = roots.firstOrNull { ContainerFileImporter.ensureInside(it.dir, file) } ?: return file.path
        val relative = file.canonicalFile.toRelativeString(current.dir.canonicalFile)
        return if (relative.isEmpty()) current.label else "${current.label}/$relative"
    }
}

/** The browser of the container at [winePrefix], with [rootDir] (the game's or its saves' folder) as its first root. */
@Composable
fun rememberContainerFolderBrowserState(rootDir: File?, winePrefix: String): ContainerFolderBrowserState =
    remember(rootDir, winePrefix) { ContainerFolderBrowserState(ModTargetResolver.roots(rootDir, winePrefix)) }

/** A dialog's title row: an icon, the title over [subtitle], and a close button. */
@Composable
fun ContainerFilesDialogHeader(
    icon: ImageVector,
    title: String,
    subtitle: String,
    dismissEnabled: Boolean,
    onDismiss: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        RingIconButton(onClick = onDismiss, enabled = dismissEnabled) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
        }
    }
}

/** A step of a file dialog: its icon, [title] and [subtitle], then its [content]. */
@Composable
fun ContainerFilesSection(icon: ImageVector, title: String, subtitle: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(title, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleMedium)
        }
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

/** A running copy: [title], a bar at [progress] (0..1), the file at hand and a cancel button. */
@Composable
fun ContainerFilesProgressRow(title: String, progress: Float, detail: String, onCancel: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            RingTextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
        }
        LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        Text(detail, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The files and folders of the browser's folder: folders open, and in [selectMode] files toggle
 * ([onToggleFile] with their size) and show as [selectedFiles]. Without a container it says
 * [emptyContainerText].
 */
@Composable
fun ContainerFolderBrowser(
    state: ContainerFolderBrowserState,
    enabled: Boolean,
    emptyContainerText: String,
    selectMode: Boolean,
    selectedFiles: Set<File>,
    onToggleFile: (File, Long) -> Unit,
) {
    if (state.root == null) {
        Text(emptyContainerText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    FolderListing(state, enabled, showFiles = true) { file ->
        Row(
            modifier = Modifier.fillMaxWidth().ringClickable(enabled = enabled && selectMode) { onToggleFile(file, file.length()) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectMode) Checkbox(checked = file in selectedFiles, onCheckedChange = { onToggleFile(file, file.length()) }, enabled = enabled)
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null)
            Text(file.name, modifier = Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(FormatUtils.formatBytes(file.length()), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The folders of the browser's folder to choose a destination from, with a new folder made in place; a failure goes to [onError]. */
@Composable
fun ContainerFolderExplorer(state: ContainerFolderBrowserState, context: Context, enabled: Boolean, onError: (String) -> Unit) {
    if (state.root == null) {
        Text(stringResource(R.string.export_files_no_container), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    FolderListing(state, enabled, showFiles = false) {}
    var newFolder by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        NoExtractOutlinedTextField(
            value = newFolder,
            onValueChange = { newFolder = it },
            modifier = Modifier.weight(1f),
            enabled = enabled,
            singleLine = true,
            placeholder = { Text(stringResource(R.string.container_files_new_folder)) },
        )
        RingIconButton(
            enabled = enabled && newFolder.isNotBlank(),
            onClick = {
                val parent = state.folder ?: return@RingIconButton
                val dir = File(parent, newFolder.trim())
                if (ContainerFileImporter.ensureInside(parent, dir) && (dir.isDirectory || dir.mkdirs())) {
                    newFolder = ""
                    state.refresh(dir)
                } else {
                    onError(context.getString(R.string.container_files_new_folder_failed, newFolder.trim()))
                }
            },
        ) {
            Icon(Icons.Filled.CreateNewFolder, contentDescription = stringResource(R.string.container_files_new_folder))
        }
    }
}

/** The root chips, the path with its up button, and the folder's entries: folders first, files (when shown) by [fileRow]. */
@Composable
private fun FolderListing(state: ContainerFolderBrowserState, enabled: Boolean, showFiles: Boolean, fileRow: @Composable (File) -> Unit) {
    val folder = state.folder
    var entries by remember { mutableStateOf(emptyList<File>()) }
    androidx.compose.runtime.LaunchedEffect(folder, state.version) {
        entries = withContext(Dispatchers.IO) {
            folder?.listFiles().orEmpty().sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            state.roots.forEach { root ->
                RingTextButton(onClick = { state.open(root) }, enabled = enabled && root.dir.isDirectory) {
                    Text(root.label, color = if (root == state.root) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RingIconButton(onClick = { state.up() }, enabled = enabled && folder != state.root?.dir) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.container_files_up))
            }
            Text(folder?.let(state::displayPath).orEmpty(), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        entries.filter { it.isDirectory }.forEach { dir ->
            Row(
                modifier = Modifier.fillMaxWidth().ringClickable(enabled = enabled) { state.navigate(dir) }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Folder, contentDescription = null)
                Text(dir.name, modifier = Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (showFiles) entries.filter { it.isFile }.forEach { fileRow(it) }
    }
}

/** Adds the picked [uris] to [pendingFiles] with their names and sizes, each once. */
suspend fun importPickedUris(context: Context, uris: List<Uri>, pendingFiles: SnapshotStateList<ContainerFileImporter.PendingFile>) {
    val picked = withContext(Dispatchers.IO) {
        uris.map { uri ->
            var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            var size = -1L
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)?.let { name = it }
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
            }
            ContainerFileImporter.PendingFile(uri, name, size)
        }
    }
    picked.filter { file -> pendingFiles.none { it.uri == file.uri } }.forEach(pendingFiles::add)
}
