/*
 * Copies a picked document tree into a fresh work directory, finds the theme root inside that
 * copy, and installs it enabled along with the tree's queried name. The work copy is deleted in
 * the finally block, whether or not installing succeeds.
 */
package app.jalmetra.theme

import android.net.Uri
import android.provider.DocumentsContract
import java.io.IOException

/** Copies a theme folder chosen with the SAF folder picker and installs it, enabled. */
internal suspend fun ThemeManager.importAndEnableFolder(treeUri: Uri): InstalledTheme {
    val dir = newWorkDir()
    try {
        val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val treeRoot = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId)
        val folderName = queryName(treeRoot)
        copyTree(treeUri, treeDocId, dir, intArrayOf(0), longArrayOf(0), 0)
        val root = ThemeZip.findThemeRoot(dir)
            ?: throw IOException("Folder has no theme.json or theme.css")
        return installFolder(root, folderName, enable = true, null)
    } finally {
        dir.deleteRecursively()
    }
}
