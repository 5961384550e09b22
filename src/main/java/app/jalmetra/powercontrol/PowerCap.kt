package app.jalmetra.powercontrol

import org.json.JSONObject

/**
 * Helpers for GPU/CPU power-limit profiles. Pure logic (no I/O).
 *
 * A profile stores, per-domain, the number of steps to cut BELOW the hardware
 * maximum (0 = no cap / full power). Keys: "gpu", "prime", "performance", "efficiency".
 */
object PowerCap {
    /**
     * Accepts Int or in-range Long values only. Doubles, strings or out-of-range values, even
     * under unknown keys, make the whole map null.
     */
    val DOMAINS = listOf("efficiency", "performance", "prime", "gpu")

    /**
     * JSON: {"gpu": 10} -> domain->steps map, or null if any value is not an integer in 0..64.
     * Keys that are not known domains are skipped.
     */
    fun parseSteps(o: JSONObject): Map<String, Int>? {
        val out = mutableMapOf<String, Int>()
        val it = o.keys()
        while (it.hasNext()) {
            val k = it.next()
            val v = (o.opt(k) as? Int) ?: (o.opt(k) as? Long)?.takeIf { it in 0L..64L }?.toInt() ?: return null
            if (v !in 0..64) return null
            if (k in DOMAINS) out[k] = v
        }
        return out
    }

    /** Serialize a per-domain steps map to JSON. */
    fun encode(steps: Map<String, Int>): String {
        val o = JSONObject()
        for ((k, v) in steps) o.put(k, v)
        return o.toString()
    }

    /** Parse a stored JSON string back to a domain->steps map (null if blank/invalid/empty). */
    fun decode(s: String?): Map<String, Int>? {
        if (s.isNullOrBlank()) return null
        // Malformed JSON is caught here. "{}" and maps with only unknown keys also decode to null.
        return runCatching { parseSteps(JSONObject(s)) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * The value [steps] below the top of an ascending [table], floored at the lowest entry.
     * steps=0 -> table.last() (full power, no cap); more steps -> a lower entry.
     * Returns null for an empty table. The raw table values are returned unchanged.
     */
    fun stepValue(table: List<Long>, steps: Int): Long? {
        if (table.isEmpty()) return null
        // Example: [100, 200, 300, 400] with steps 1 gives 300. Steps 10 clamps to index 0, giving
        // 100.
        return table[(table.size - 1 - steps).coerceAtLeast(0)]
    }

    /**
     * Steps to press below the top of an ascending [table]: the number of entries strictly
     * above [targetFreq]. Returns 0 for an empty table.
     */
    fun stepsBelowTop(table: List<Long>, targetFreq: Long): Int {
        // For a value present in the table this inverts stepValue: [100, 200, 300] with target 200
        // gives 1, and stepValue(table, 1) is 200.
        return table.count { it > targetFreq }
    }
}
