package app.jalmetra.ui.components

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.jalmetra.service.SteamService

/** Opens the system folder picker; the chosen folder's path goes to the callback it was made with. */
class CustomGameFolderPicker(private val launcher: ManagedActivityResultLauncher<Uri?, Uri?>) {
    fun launchPicker() {
        SteamService.setImporting(true)
        launcher.launch(null)
    }
}

/**
 * A folder picker whose choice reaches [onPicked] as a file path. Only folders of the device's
 * storage have one; a folder of another provider is not reported.
 */
@Composable
fun rememberCustomGameFolderPicker(onPicked: (String) -> Unit): CustomGameFolderPicker {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        SteamService.setImporting(false)
        uri?.let(::folderPath)?.let(onPicked)
    }
    return remember(launcher) { CustomGameFolderPicker(launcher) }
}

/** The path of a storage folder picked as [treeUri] ("primary:Games" is the shared storage's Games). */
internal fun folderPath(treeUri: Uri): String? {
    if (treeUri.scheme == "file") return treeUri.path
    if (treeUri.authority != "com.android.externalstorage.documents") return null
    val docId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull() ?: return null
    val volume = docId.substringBefore(':')
    val relative = docId.substringAfter(':', "")
    val base = if (volume.equals("primary", ignoreCase = true)) Environment.getExternalStorageDirectory().path else "/storage/$volume"
    return if (relative.isEmpty()) base else "$base/$relative"
}
