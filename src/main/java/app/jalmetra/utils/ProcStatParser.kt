package app.jalmetra.utils

import kotlin.math.roundToInt

/**
 * Parses the `/proc` fields needed for process usage and turns them into usage
 * numbers, without reading /proc itself.
 */
object ProcStatParser {

    private val linkerNames = setOf("linker64", "linker")
    private val wineLaunchers =
        setOf("wine", "wine64", "wine-preloader", "wine64-preloader")

    /**
     * Wine/proton helper and Steam client process names that are not part of
     * a game workload.
     */
    val excludedProcessNames: Set<String> = setOf(
        "wineserver",          // wine prefix daemon
        "services.exe",        // wine service host
        "explorer.exe",        // wine desktop
        "winedevice.exe",      // wine kernel-device host
        "svchost.exe",         // wine service host
        "plugplay.exe",        // wine PnP
        "rpcss.exe",           // wine RPC
        "conhost.exe",         // wine console host
        "start.exe",           // wine shell
        "winhandler.exe",      // JalmeTra input helper
        "tabtip.exe",          // touch keyboard helper
        "steam.exe",           // Steam client
        "steamservice.exe",
        "steamwebhelper.exe",
        "steamhost.exe",
        "steamhost32.exe",
        "steamhost64.exe",
    )

    /**
     * Process identity from its NUL-separated cmdline, falling back to the
     * kernel `comm` when the cmdline is empty. A leading linker is skipped,
     * and for a wine launcher the first `.exe` argument is used instead.
     * The result is a base name of at most 40 characters.
     */
    fun processName(cmdline: String, comm: String): String {
        // Trailing NULs, blank and quote-only arguments are dropped, so an all-empty cmdline falls
        // back to comm.
        val argv = cmdline.split('\u0000')
            .map { it.trim().trim('"') }
            .filter { it.isNotEmpty() }
        if (argv.isEmpty()) {
            return baseName(comm)
        }
        // Skip the linker so `linker64 /.../wine64-preloader …` is seen as the wine loader.
        val firstArgIndex = if (linkerNames.contains(baseName(argv[0])) && argv.size > 1) 1 else 0
        var pick = argv[firstArgIndex]
        // A wine loader's real identity is its first *.exe* argument (e.g.
        // `wine64-preloader game.exe GEDriver.dll` → game.exe).
        if (wineLaunchers.contains(baseName(pick))) {
            // With no .exe argument the launcher's own name is kept.
            val exe = argv.drop(firstArgIndex + 1).firstOrNull { it.endsWith(".exe", ignoreCase = true) }
            if (exe != null) {
                pick = exe
            }
        }
        return baseName(pick)
    }

    /**
     * Both separators are stripped because wine arguments may carry Windows paths; the
     * 40-character cap applies after stripping.
     */
    private fun baseName(s: String): String =
        s.substringAfterLast('/').substringAfterLast('\\').take(40)

    /** Parses one `/proc/<pid>/stat` line; null when it is malformed. */
    fun parse(line: String): ProcStatFields? {
        // Using the last ')' keeps a comm that itself holds spaces or parentheses intact; fields
        // resume two characters later, after ") ".
        val open = line.indexOf('(')
        val close = line.lastIndexOf(')')
        if (open < 0 || close < open || close + 2 > line.length) return null
        val f = line.substring(close + 2).trim().split(' ')
        // Field n of the stat line is f[n - 3] here, so utime (14) is f[11], stime (15) is f[12],
        // num_threads (20) is f[17] and processor (39) is f[36].
        if (f.size < 18) return null  // state is f[0], utime f[11], stime f[12], num_threads f[17]
        return ProcStatFields(
            comm = line.substring(open + 1, close),
            state = f[0].firstOrNull() ?: '?',
            utime = f[11].toLongOrNull() ?: return null,
            stime = f[12].toLongOrNull() ?: return null,
            threads = f[17].toIntOrNull() ?: 0,
            processor = f.getOrNull(36)?.toIntOrNull(),
        )
    }

    /** CPU ticks used over [dtSec] seconds as a percentage of one CPU. */
    fun cpuPercent(
        cputicks: Long,
        dtSec: Double,
        clkTck: Long,
    ): Int {
        // A zero or negative interval or clock rate yields 0 instead of dividing by zero.
        if (dtSec <= 0.0 || clkTck <= 0) return 0
        // Negative tick deltas count as 0. The result can pass 100 on several CPUs: 250 ticks over
        // 2.0 s at clkTck 100 gives 125.
        val pct = 100.0 * cputicks.coerceAtLeast(0) / (clkTck * dtSec)
        return pct.roundToInt()
    }

    /**
     * Parse `voluntary_ctxt_switches` / `nonvoluntary_ctxt_switches` from the
     * lines of a `/proc/<pid>/status` body. Returns `[voluntary, nonvoluntary]`,
     * or null unless both were present and parseable.
     */
    fun parseCtxtSwitches(lines: Sequence<String>): LongArray? {
        // -1 marks a missing or unparseable value; a later duplicate line overwrites an earlier
        // one.
        var voluntary = -1L
        var nonvoluntary = -1L
        for (line in lines) {
            when {
                line.startsWith("voluntary_ctxt_switches:") ->
                    voluntary = line.substringAfter(':').trim().toLongOrNull() ?: -1L
                line.startsWith("nonvoluntary_ctxt_switches:") ->
                    nonvoluntary = line.substringAfter(':').trim().toLongOrNull() ?: -1L
            }
        }
        if (voluntary >= 0 && nonvoluntary >= 0) return longArrayOf(voluntary, nonvoluntary)
        return null
    }
}
