package app.jalmetra.html5.savesync

import android.content.Context

import java.io.File

import timber.log.Timber

/** The WebView's own folder of this app, where its storage and crash reports live. */
private fun webViewDir(context: Context) = File(context.dataDir, "app_webview")

/** Clears the WebView's crash-report folder, which grows with every renderer crash. */
object Html5CrashpadCleanup {
    fun wipe(context: Context) {
        val dir = File(webViewDir(context), "Crashpad")
        if (dir.exists() && dir.deleteRecursively()) Timber.tag("Html5CrashpadCleanup").i("cleared %s", dir)
    }
}

/**
 * Repairs the pages' local storage database: a LevelDB folder that lost its `CURRENT` file can't be
 * opened again and keeps every page from its storage, so it is dropped for a new one.
 */
object Html5LeveldbHealth {
    fun repairIfWedged(context: Context) {
        val db = File(webViewDir(context), "Default/Local Storage/leveldb")
        val files = db.list() ?: return
        if (files.isNotEmpty() && "CURRENT" !in files) {
            Timber.tag("Html5LeveldbHealth").w("local storage database without CURRENT; starting a new one")
            db.deleteRecursively()
        }
    }
}

/** Containers whose pages' local storage is still to be purged, kept in a file across restarts. */
object Html5PendingLsPurge {
    private fun file(context: Context) = File(context.filesDir, "html5/pending-ls-purge")

    fun enqueue(context: Context, containerId: String) {
        val f = file(context)
        val ids = if (f.isFile) f.readLines().toMutableSet() else mutableSetOf()
        if (ids.add(containerId)) f.apply { parentFile?.mkdirs() }.writeText(ids.joinToString("\n"))
    }
}
