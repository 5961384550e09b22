package app.jalmetra.utils

import com.caltania.winhandler.ProcessInfo

import java.io.File

/**
 * The Windows programs that run in this app's Wine sessions, read from `/proc`: a Wine process's
 * command line starts with the Windows path of its program ("C:\windows\system32\explorer.exe").
 */
object WineProcessSnapshotHelper {
    // Wine's own processes, which run beside every Windows program.
    private val SYSTEM_PROCESSES = setOf(
        "explorer.exe", "services.exe", "winedevice.exe", "plugplay.exe", "rpcss.exe", "svchost.exe",
        "wineboot.exe", "conhost.exe", "winhandler.exe", "wineserver", "tabtip.exe", "start.exe",
    )

    /** Whether [name] is one of Wine's own processes rather than a program that the user runs. */
    fun isSystemProcessName(name: String): Boolean = name.lowercase() in SYSTEM_PROCESSES

    /** The Wine processes now running, by pid; empty when none runs or `/proc` can't be read. */
    fun readFromProc(): List<ProcessInfo> =
        File("/proc").listFiles().orEmpty().mapNotNull { dir ->
            val pid = dir.name.toIntOrNull() ?: return@mapNotNull null
            val program = runCatching { File(dir, "cmdline").readText() }.getOrNull()
                ?.substringBefore('\u0000')
                ?.takeIf { it.endsWith(".exe", ignoreCase = true) && it.contains('\\') }
                ?: return@mapNotNull null
            ProcessInfo(pid, program.substringAfterLast('\\'), 0, false)
        }
}
