package app.jalmetra.powercontrol.metrics

/** Parser for `/proc/vmstat` lines. */
internal object VmStat {

    /**
     * Major page faults (`pgmajfault`) and reclaim scan activity — the sum of the
     * `pgscan_kswapd*` and `pgscan_direct*` counters, excluding `pgscan_direct_throttle`.
     */
    class Reading(val majorFaults: Long, val reclaimScanned: Long)

    /** Null unless `pgmajfault` and at least one scan counter were found. */
    fun parse(lines: Sequence<String>): Reading? {
        var majorFaults = -1L
        var scanned = 0L
        var sawScan = false
        for (line in lines) {
            val sp = line.indexOf(' ')
            // Lines with no space, or a space first, have no key and are skipped.
            if (sp <= 0) continue
            val key = line.substring(0, sp)
            val v = line.substring(sp + 1).trim().toLongOrNull() ?: continue
            when {
                key == "pgmajfault" -> majorFaults = v
                key.startsWith("pgscan_kswapd") || key.startsWith("pgscan_direct") -> {
                    // pgscan_direct_throttle matches the pgscan_direct prefix, so it is excluded
                    // by name.
                    if (key == "pgscan_direct_throttle") continue
                    scanned += v
                    sawScan = true
                }
            }
        }
        /**
         * Scan counters that are all 0 still count as seen; a missing pgmajfault always gives
         * null.
         */
        return if (majorFaults < 0 || !sawScan) null else Reading(majorFaults, scanned)
    }
}
