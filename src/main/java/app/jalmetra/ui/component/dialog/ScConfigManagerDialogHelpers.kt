package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.jalmetra.steamcontroller.ScConfigExport
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the export of config [id] to [uri] on the IO dispatcher and reports the outcome. */
internal suspend fun exportConfigSnackbar(
    context: Context,
    storeKey: String,
    id: String,
    uri: Uri,
) {
    // Opening and writing through the content resolver blocks, so it runs on IO; the snackbar is
    // shown back on the caller's context.
    val ok = withContext(Dispatchers.IO) { writeConfigToUri(context, storeKey, id, uri) }
    SnackbarManager.show(if (ok) "Exported" else "Could not export the config")
}

/** Reads the exported text and writes it to [uri]; `false` if either side fails. */
private fun writeConfigToUri(context: Context, storeKey: String, id: String, uri: Uri): Boolean {
    // With no export text, nothing is written and the uri is never opened.
    val exportText = ScConfigStore.exportConfig(context, storeKey, id) ?: return false
    return runCatching {
        // True only if a stream opened and the write finished; a null stream or any thrown error
        // gives false.
        context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(exportText) } != null
    }.getOrDefault(false)
}

// ── Import ────────────────────────────────────────────────────────────────────────────────────────

/** Parses imported [text] as an exported config. */
internal fun parseImportedText(text: String) = ScConfigStore.parseExport(text)

/** Commits [export] as a new config named [name] and returns the store's result. */
internal suspend fun importNewId(context: Context, storeKey: String, export: ScConfigExport, name: String) =
    ScConfigStore.importExport(context, storeKey, export, name)

/** Display name for [uri] from the content provider (file name minus the importable extension). */
internal fun queryFileName(context: Context, uri: Uri): String? = runCatching {
    // A null cursor or a thrown error from the provider gives null.
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // A missing column (-1) or an empty cursor yields no name.
        if (column >= 0 && cursor.moveToFirst()) {
            // One trailing extension is stripped, in any case: "Pad.GNSC.json" → "Pad", "a.vdf" →
            // "a", while "b.txt" stays as is.
            cursor.getString(column)?.replace(Regex("(\\.gnsc)?\\.json$|\\.vdf$", RegexOption.IGNORE_CASE), "")
        } else {
            null
        }
    }
}.getOrNull()

/** Imports an AutoBind-format (`.vdf`) [text] as a new config named [name] and returns the store's result. */
internal suspend fun importVdfNewId(context: Context, storeKey: String, text: String, name: String) =
    ScConfigStore.importVdfConfig(context, storeKey, text, name)

/** Validates imported [text] without writing it anywhere. */
internal fun validateImportText(text: String) = ScConfigStore.validate(text)
