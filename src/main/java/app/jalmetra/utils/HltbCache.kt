/*
 * Keeps HowLongToBeat stats per normalized game name in memory, backed by one JSON string in
 * PrefManager. The first get or put loads that string once, keeping only entries younger than 12
 * hours and at most the 200 newest; each put then rewrites the whole stored map. The two maps
 * share keys and change together, with stamps holding each entry's write time for expiry and
 * eviction.
 */
package app.jalmetra.utils

import app.jalmetra.PrefManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object HltbCache {
    @Serializable
    data class Entry(val stats: HltbService.Stats, val ts: Long)

    private val mem = LinkedHashMap<String, HltbService.Stats>()
    private val stamps = LinkedHashMap<String, Long>()
    private var loaded = false

    private val json = Json { ignoreUnknownKeys = true }

    @Synchronized
    private fun load() {
        if (loaded) return
        // Set before decoding, so a corrupt stored value is tried once per process and then
        // ignored rather than reparsed on every call.
        loaded = true
        try {
            val raw = PrefManager.hltbCache
            if (raw == "{}") return
            val now = System.currentTimeMillis()
            json.decodeFromString<Map<String, Entry>>(raw)
                .asSequence()
                .filter { now - it.value.ts < TTL_MS }
                .sortedByDescending { it.value.ts }
                .take(MAX_ENTRIES)
                .forEach { (k, v) ->
                    mem[k] = v.stats
                    stamps[k] = v.ts
                }
        } catch (_: Exception) {
            // Corrupt cache — start empty; overwritten on next successful fetch.
        }
    }

    @Synchronized
    private fun save() {
        try {
            val now = System.currentTimeMillis()
            val out = LinkedHashMap<String, Entry>()
            for ((k, s) in mem) out[k] = Entry(s, stamps[k] ?: now)
            PrefManager.hltbCache = json.encodeToString<Map<String, Entry>>(out)
        } catch (_: Exception) {
            // Non-vital.
        }
    }

    internal fun key(name: String): String = normalizedKey(name)

    @Synchronized
    fun get(name: String): HltbService.Stats? {
        load()
        val k = key(name)
        val ts = stamps[k] ?: return null
        // An entry written 13 hours ago is dropped here and reported as missing, so a later put
        // can replace it.
        if (System.currentTimeMillis() - ts >= TTL_MS) {
            mem.remove(k)
            stamps.remove(k)
            return null
        }
        return mem[k]
    }

    @Synchronized
    fun put(name: String, stats: HltbService.Stats) {
        load()
        val k = key(name)
        // Eviction only happens when a new key arrives at capacity; overwriting an existing key
        // keeps the size. The victim is the entry written longest ago, not the one read least
        // recently.
        if (mem.size >= MAX_ENTRIES && !mem.containsKey(k)) {
            stamps.minByOrNull { it.value }?.let { (oldest, _) ->
                mem.remove(oldest)
                stamps.remove(oldest)
            }
        }
        mem[k] = stats
        stamps[k] = System.currentTimeMillis()
        save()
    }

    private const val TTL_MS = 12L * 60 * 60 * 1000 // 12h
    private const val MAX_ENTRIES = 200
}
