package app.jalmetra.utils

import com.caltania.winhandler.ProcessInfo
import java.io.File
import timber.log.Timber

/**
 * Detects a .NET installer that has frozen: the installer starts, and then nothing moves.
 *
 * The watcher lives for the duration of the install. Every 30 seconds it samples the CPU tick
 * counters of the installer processes and the size of the installer temp directory; if neither
 * has moved for [STALL_SECONDS] since the last progress, the session is declared stalled and
 * every Wine process in the snapshot is killed.
 */
object InstallWatchdog {
    private const val POLL_MILLIS = 30_000L
    private const val STALL_SECONDS = 300L
    private const val TAG = "DotNetInstallWatchdog"

    @Volatile private var thread: Thread? = null
    @Volatile private var stalled: Boolean = false

    fun start(wine: File) {
        // Restarting interrupts any earlier watcher and clears its stalled flag.
        stop()
        val temp = File(wine, "drive_c/users/xuser/AppData/Local/Temp")
        val watcher = Thread({ watch(temp) }, TAG)
        watcher.isDaemon = true
        watcher.start()
        thread = watcher
    }

    /**
     * Stop watching and report whether this session was declared stalled.
     */
    fun stop(): Boolean {
        thread?.interrupt()
        thread = null
        val wasStalled = stalled
        stalled = false
        return wasStalled
    }

    private fun watch(temp: File) {
        var lastAdvance = System.currentTimeMillis()
        var lastCpuTicks = -1L
        var lastTempBytes = -1L
        try {
            while (!Thread.currentThread().isInterrupted) {
                Thread.sleep(POLL_MILLIS)
                val snapshot = WineProcessSnapshotHelper.readFromProc()
                // Ending here leaves stalled false.
                if (snapshot.isEmpty()) return // no Wine processes left
                val installerProcesses = snapshot.filter { isInstallProcess(it.name) }
                val cpuTicks = installerProcesses.sumOf { cpuTicks(it.pid) }
                val tempBytes = temp.walkTopDown()
                    .filter(File::isFile)
                    .sumOf(File::length)
                // A negative baseline means no sample yet, so the first poll always counts as
                // progress and seeds the baseline.
                val frozen = lastCpuTicks >= 0 &&
                    cpuTicks - lastCpuTicks < 200 &&      // under 200 ticks of CPU since the last progress
                    tempBytes == lastTempBytes            // temp tree size unchanged
                if (!frozen) {
                    lastAdvance = System.currentTimeMillis()
                    lastCpuTicks = cpuTicks
                    lastTempBytes = tempBytes
                } else if (System.currentTimeMillis() - lastAdvance >= STALL_SECONDS * 1000) {
                    Timber.tag(TAG).w("no progress for %d s, ending the install session", STALL_SECONDS)
                    stalled = true
                    snapshot.forEach { android.os.Process.killProcess(it.pid) }
                    return
                }
            }
        } catch (_: InterruptedException) {
            // Interrupted by stop().
        }
    }

    private fun isInstallProcess(name: String): Boolean {
        // msiexec counts, as does any process that is not a Wine system process.
        return name.startsWith("msiexec", ignoreCase = true) ||
            !WineProcessSnapshotHelper.isSystemProcessName(name)
    }

    private fun cpuTicks(pid: Int): Long {
        // A process that exited since the snapshot adds 0 ticks.
        val stat = runCatching { File("/proc/$pid/stat").readText() }.getOrNull() ?: return 0L
        // The command name sits in parentheses and may itself contain spaces or ')', so fields are
        // split only after the last ')', where index 0 is the state field.
        val afterName = stat.substringAfterLast(')').trim().split(' ')
        // After the command name: utime is the 12th field, stime the 13th.
        return (afterName.getOrNull(11)?.toLongOrNull() ?: 0L) +
            (afterName.getOrNull(12)?.toLongOrNull() ?: 0L)
    }
}
