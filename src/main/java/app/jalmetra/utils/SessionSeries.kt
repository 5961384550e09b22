package app.jalmetra.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * The per-sample time series of a session, plus the static session facts
 * written next to it in the profile `metrics` block.
 */
class SessionSeries(
    private val buffer: SessionSampleBuffer,
    /** Seconds of gameplay covered by the session. */
    val gameplaySec: Int,
    private val clusterCpuinfoMaxMhz: IntArray,
    private val gpuTopMhz: Int?,
    private val trimEvents: Int,
    private val designCapDetected: Boolean,
    private val legacyShare: Map<String, Number>?,
    private val clusterCores: List<List<Int>>,
    private val powerCap: JSONObject?,
) {
    /** Merge `samples` plus the static session facts (`cluster_cpuinfo_max_mhz`,
     *  `gpu_top_mhz`, `trim_events`, `legacy_share`, …) into the profile `metrics`
     *  JSONObject. */
    fun putInto(metrics: JSONObject) {
        // Full-session series, decimated by toJson.
        metrics.put("samples", toJson(buffer.toList(), buffer.keepEvery))
        // Static per-cluster cpuinfo max frequencies.
        if (clusterCpuinfoMaxMhz.isNotEmpty()) {
            metrics.put("cluster_cpuinfo_max_mhz", JSONArray().apply {
                clusterCpuinfoMaxMhz.forEach { put(it) }
            })
        }
        // The key is absent, not null, when the GPU top frequency is unknown.
        if (gpuTopMhz != null) metrics.put("gpu_top_mhz", gpuTopMhz)
        // Session-global trim-event counter.
        metrics.put("trim_events", trimEvents)
        metrics.put("design_cap_detected", designCapDetected)
        // Cluster topology: one core list per cluster.
        if (clusterCores.isNotEmpty()) {
            metrics.put("cluster_cores", JSONArray().apply {
                clusterCores.forEach { put(JSONArray(it)) }
            })
        }
        powerCap?.let { metrics.put("power_cap", it) }
        // Legacy share map, finite values rounded to 2 dp.
        legacyShare?.takeIf { it.isNotEmpty() }?.let { ts ->
            metrics.put("legacy_share", JSONObject().apply {
                ts.forEach { (k, v) ->
                    val d = v.toDouble()
                    // Non-finite entries are dropped, so an all-non-finite map still writes an
                    // empty object. For example, 0.125 rounds to 0.13 and 1.236 to 1.24.
                    if (d.isFinite()) put(k, java.lang.Math.round(d * 100) / 100.0)
                }
            })
        }
    }

    companion object {
        /**
         * Fold the full-session series to at most [maxPoints] by keeping every
         * stride-th sample. Nullable columns that are null for every sample are
         * dropped, so those keys stay additive.
         */
        fun toJson(all: List<SessionSample>, keepEvery: Int, maxPoints: Int = 4000): JSONObject {
            // Ceiling division keeps the output at or below maxPoints. For example, 10000 samples
            // with maxPoints 4000 give a stride of 3, keeping indices 0, 3, 6 and so on, which is
            // 3334 points. An empty list gets stride 1, so every array is empty and every nullable
            // column is omitted.
            val stride = if (all.size > maxPoints) (all.size + maxPoints - 1) / maxPoints else 1
            val samples = if (stride == 1) all else all.filterIndexed { i, _ -> i % stride == 0 }
            return JSONObject().apply {
                // The reported interval grows with the stride so it stays true after decimation.
                // keepEvery 2 with stride 3 gives 6. coerceAtLeast(1) keeps the interval positive
                // when keepEvery is zero or negative.
                put("interval_sec", keepEvery.coerceAtLeast(1) * stride)
                put("t", JSONArray().apply { samples.forEach { put(it.t) } })
                // FPS rounded to 1 dp.
                put("fps", JSONArray().apply {
                    // For example, 59.96 becomes 60.0 and 29.94 becomes 29.9.
                    samples.forEach { put(java.lang.Math.round(it.fps * 10.0) / 10.0) }
                })
                // Always-present integer series.
                fun counts(name: String, f: (SessionSample) -> Int) =
                    put(name, JSONArray().apply { samples.forEach { put(f(it)) } })
                counts("frames") { it.frames }
                counts("stutter_frames") { it.stutterFrames }
                counts("refresh_multiple_frames") { it.refreshMultipleFrames }
                // Nullable integer series; written only if some sample has a value.
                fun column(name: String, f: (SessionSample) -> Int?) {
                    if (samples.any { f(it) != null }) put(name, JSONArray().apply {
                        // Missing values go in as JSONObject.NULL instead of being skipped, so
                        // every column stays index-aligned with "t".
                        samples.forEach { s -> put(f(s) ?: JSONObject.NULL) }
                    })
                }
                column("gpu_busy") { it.gpuBusy }
                column("gpu_mhz") { it.gpuMhz }
                column("gpu_max_mhz") { it.gpuMaxMhz }
                column("cpu_total") { it.cpuTotal }
                column("core_max") { it.coreMax }
                // Per-cluster arrays: max/cur → MHz, busiest → %.
                fun clusters(name: String, f: (SessionSample) -> IntArray?) {
                    if (samples.any { f(it) != null }) put(name, JSONArray().apply {
                        samples.forEach { s ->
                            put(f(s)?.let { JSONArray().apply { it.forEach { v -> put(v) } } }
                                ?: JSONObject.NULL)
                        }
                    })
                }
                clusters("cluster_max_mhz") { it.clusterMaxMhz }
                clusters("cluster_cur_mhz") { it.clusterCurMhz }
                clusters("cluster_busiest_pct") { it.clusterBusiestPct }
                // Thermal headroom rounded to 2 dp; non-finite values become null.
                if (samples.any { it.thermalHeadroom?.isFinite() == true }) {
                    put("thermal_headroom", JSONArray().apply {
                        samples.forEach { s ->
                            val v = s.thermalHeadroom
                            // The non-finite check stops NaN or infinity from reaching the array.
                            // For example, 3.456 becomes 3.46. If only non-finite values exist,
                            // the key is omitted entirely.
                            if (v?.isFinite() == true) put(java.lang.Math.round(v * 100.0) / 100.0)
                            else put(JSONObject.NULL)
                        }
                    })
                }
                column("thermal_status") { it.thermalStatus }
                column("cpu_temp_c") { it.cpuTempC }
                column("skin_temp_c") { it.skinTempC }
                column("hot_pct") { it.hotPct }
                column("hot_user_ticks") { it.hotUserTicks }
                column("hot_sys_ticks") { it.hotSysTicks }
                // One glyph per sample, '-' where a sample has no hot state.
                if (samples.any { it.hotState != null }) {
                    // The string has exactly one character per kept sample, so position i matches
                    // t[i].
                    put("hot_state", String(CharArray(samples.size) { samples[it].hotState ?: '-' }))
                }
                column("hot_core") { it.hotCore }
                column("hot_vol_ps") { it.hotVolPerSec }
                column("hot_invol_ps") { it.hotInvolPerSec }
                column("wineserver_pct") { it.wineserverPct }
                column("avail_mb") { it.availMb }
                // Packed event bits: 1 lowMemory · 2 trim · 4 cap-device-active.
                counts("flags") {
                    (if (it.lowMemory) 1 else 0) or
                    (if (it.trimEvent) 2 else 0) or
                    (if (it.capActive) 4 else 0)
                }
            }
        }
    }
}
