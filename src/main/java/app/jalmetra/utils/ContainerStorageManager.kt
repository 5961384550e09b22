package app.jalmetra.utils

import android.content.Context

import app.jalmetra.data.GameSource

import java.io.File

/**
 * Where games and containers are stored: in the app's own data, or on shared (external) storage.
 */
object ContainerStorageManager {
    /** Whether [path], a folder of a [source] game, lies outside the app's own data folder. */
    @Suppress("UNUSED_PARAMETER")
    fun isOnExternalStorage(context: Context, source: GameSource, path: String): Boolean =
        !File(path).absoluteFile.normalize().startsWith(context.dataDir.absoluteFile.normalize())
}
