package app.jalmetra.ui.components

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import java.io.File

/** Opens the system's folder chooser; the chosen folder comes back as a file path. */
class CustomGameFolderPicker internal constructor(private val launcher: ManagedActivityResultLauncher<Uri?, Uri?>) {
    fun launchPicker() = launcher.launch(null)
}

/**
 * A folder chooser whose choice reaches [onPicked] as a path on the device's storage. A folder of
 * the primary storage or of a removable volume gives its path; a cancelled choice, or one outside
 * the device's storage, gives nothing.
 */
@Composable
fun rememberCustomGameFolderPicker(onPicked: (String) -> Unit): CustomGameFolderPicker {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { treeUriToPath(it) }?.let(onPicked)
    }
    return remember(launcher) { CustomGameFolderPicker(launcher) }
}

/** "primary:Games/Foo" gives <external storage>/Games/Foo, "1234-ABCD:Foo" gives /storage/1234-ABCD/Foo. */
internal fun treeUriToPath(uri: Uri): String? {
    val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
    val volume = docId.substringBefore(':')
    val relative = docId.substringAfter(':', "")
    val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage/$volume")
    return if (relative.isEmpty()) root.path else File(root, relative).path
}
