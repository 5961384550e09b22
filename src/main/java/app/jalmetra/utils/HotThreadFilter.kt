/*
 * Picks the guest process's busiest thread by CPU ticks, ignoring threads in other processes, plus
 * threads named "main" or with helper prefixes. The guest's main thread, whose tid equals the pid,
 * is never excluded.
 */
package app.jalmetra.utils

import java.util.Locale

object HotThreadFilter {
    class Candidate(val pid: Int, val tid: Int, val name: String, val totalTicks: Long)

    private val androidUiPrefixes = listOf("renderthread", "hwuitask", "glthread")
    private val helperPrefixes = listOf("wineserver", "wine", "dxvk-", "audiotrack", "aaudio", "binder")

    fun excluded(c: Candidate, guestPid: Int): Boolean {
        val name = c.name.lowercase(Locale.US)
        if (androidUiPrefixes.any { name.startsWith(it) }) return c.pid != guestPid
        if (c.pid == guestPid && c.tid == guestPid) return false
        return name == "main" || helperPrefixes.any { name.startsWith(it) }
    }

    fun pick(candidates: Collection<Candidate>, guestPid: Int): Candidate? {
        val eligible = candidates.filter { it.pid == guestPid && !excluded(it, guestPid) }
        val fallback = eligible.maxByOrNull { it.totalTicks } ?: return null
        val mainThread = eligible.firstOrNull { it.tid == guestPid } ?: return fallback
        // With the busiest thread at 1000 ticks, a main thread at 900 wins, but one at 899 does
        // not.
        return mainThread.takeIf { it.totalTicks >= fallback.totalTicks * 0.9 } ?: fallback
    }
}
