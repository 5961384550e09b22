package app.jalmetra.service.ea

import android.content.Context

import java.io.File

/** What the EA stub and its local server need to start one game: where it is, as whom, in which language. */
data class EaLaunchSession(
    val context: Context,
    val drive: File,
    val gameDir: File,
    val gameDirWindows: String,
    val exeRelativeWindows: String,
    val cmdline: String,
    val personaId: Long,
    val locale: String,
    val storeTag: String,
    val productId: String,
    val contentId: String,
)
