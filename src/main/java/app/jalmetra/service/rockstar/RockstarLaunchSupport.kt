package app.jalmetra.service.rockstar

import java.io.File

/** What sets Rockstar titles apart at launch. */
object RockstarLaunchSupport {
    // The bootstraps Rockstar titles start through.
    private val bootstraps = setOf("playgtav.exe", "playrdr2.exe", "playgtaiv.exe", "launcher.exe")

    /** Whether [installDir] holds a Rockstar title: its metadata, or one of their bootstraps. */
    fun isRockstarTitle(installDir: File): Boolean =
        RockstarTitleMetadata.find(installDir) != null ||
            installDir.listFiles().orEmpty().any { it.isFile && it.name.lowercase() in bootstraps }
}
