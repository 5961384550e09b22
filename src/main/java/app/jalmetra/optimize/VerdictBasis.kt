/*
 * Holds the perf evidence behind a keep/reject decision as all-optional fields and moves it
 * between JSON forms. fromRun reads a run's perf_verdict object and its nested hot object, while
 * fromJson reads back the flat keys that toJson writes. Both return null when every field comes
 * out null, which they test through isEmpty. toJson omits each null field, and shares are rounded
 * to two decimals as they are written.
 */
package app.jalmetra.optimize

import org.json.JSONObject

/**
 * The perf evidence a keep/reject decision was made on.
 */
data class VerdictBasis(
    private val shares: Map<String, Double>? = null,
    private val trimEvents: Int? = null,
    private val availMinMb: Int? = null,
    private val memoryHard: Boolean? = null,
    private val thermalSignal: String? = null,
    private val procStat: String? = null,
    private val gpuBusyP95: Int? = null,
    private val hotThreadP95: Int? = null,
    private val hotThreadName: String? = null,
    private val hotThreadCluster: String? = null,
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
        // Each share x is written as Math.round(x * 100) / 100.0, e.g. 0.456 gives 46 and then
        // 0.46.
        shares?.let { s ->
            val js = JSONObject()
            // Shares are rounded to two decimals.
            for ((key, value) in s) js.put(key, Math.round(value * 100) / 100.0)
            o.put("shares", js)
        }
        trimEvents?.let { o.put("trim_events", it) }
        availMinMb?.let { o.put("avail_min_mb", it) }
        memoryHard?.let { o.put("memory_hard", it) }
        thermalSignal?.let { o.put("thermal_signal", it) }
        procStat?.let { o.put("proc_stat", it) }
        gpuBusyP95?.let { o.put("gpu_busy_p95", it) }
        hotThreadP95?.let { o.put("hot_thread_p95", it) }
        hotThreadName?.let { o.put("hot_thread_name", it) }
        hotThreadCluster?.let { o.put("hot_thread_cluster", it) }
        return o
    }

    /**
     * Data-class equality compares every field, so this holds only when all ten are null; an empty
     * shares map would not count as empty, which is why sharesOf turns one into null.
     */
    val isEmpty: Boolean get() = this == VerdictBasis()

    companion object {
        // Keeps only keys whose value optDoubleOrNull turns into a number, in the key order the
        // JSONObject's iterator gives; an empty result becomes null.
        private fun sharesOf(json: JSONObject?): Map<String, Double>? {
            json ?: return null
            val out = LinkedHashMap<String, Double>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                json.optDoubleOrNull(key)?.let { out[key] = it }
            }
            return out.takeIf { it.isNotEmpty() }
        }

        fun fromJson(json: JSONObject?): VerdictBasis? {
            json ?: return null
            val b = VerdictBasis(
                shares = sharesOf(json.optJSONObject("shares")),
                trimEvents = json.optIntOrNull("trim_events"),
                availMinMb = json.optIntOrNull("avail_min_mb"),
                memoryHard = json.optBooleanOrNull("memory_hard"),
                thermalSignal = json.optStringOrNull("thermal_signal"),
                procStat = json.optStringOrNull("proc_stat"),
                gpuBusyP95 = json.optIntOrNull("gpu_busy_p95"),
                hotThreadP95 = json.optIntOrNull("hot_thread_p95"),
                hotThreadName = json.optStringOrNull("hot_thread_name"),
                hotThreadCluster = json.optStringOrNull("hot_thread_cluster"),
            )
            // A JSON object with none of the known keys yields null rather than an empty basis.
            return b.takeIf { !it.isEmpty }
        }

        /**
         * Build a basis from a run's `perf_verdict`, or null when nothing is found.
         * • A `low_memory_events` summary stands in for a missing `trim_events`.
         */
        fun fromRun(run: JSONObject): VerdictBasis? {
            // A run with no perf_verdict can still yield a basis from its low_memory_events alone.
            val verdict = run.optJSONObject("perf_verdict")
            val hot = verdict?.optJSONObject("hot")
            // The verdict's trim_events wins; low_memory_events is used only when the verdict
            // lacks it or is absent. The hot thread's name and cluster come from the nested hot
            // object, not flat keys.
            return VerdictBasis(
                shares = sharesOf(verdict?.optJSONObject("shares")),
                trimEvents = verdict?.optIntOrNull("trim_events") ?: run.optIntOrNull("low_memory_events"),
                availMinMb = verdict?.optIntOrNull("avail_min_mb"),
                memoryHard = verdict?.optBooleanOrNull("memory_hard"),
                thermalSignal = verdict?.optStringOrNull("thermal_signal"),
                procStat = verdict?.optStringOrNull("proc_stat"),
                gpuBusyP95 = verdict?.optIntOrNull("gpu_busy_p95"),
                hotThreadP95 = verdict?.optIntOrNull("hot_thread_p95"),
                hotThreadName = hot?.optStringOrNull("name"),
                hotThreadCluster = hot?.optStringOrNull("cluster"),
            ).takeIf { !it.isEmpty }
        }
    }
}
