package app.jalmetra.optimize

import app.jalmetra.utils.SessionVerdict
import org.json.JSONArray
import org.json.JSONObject

/**
 * The verdict ladder's input — pure data, no I/O. Two construction paths:
 *
 *  - [fromJson] rehydrates a verdict node.
 *  - [fromRun] rebuilds from a stored run row — the raw per-5-min samples plus
 *    the run-level aggregates, preferring the `perf_verdict` node where present.
 *
 * Every field but gameplaySec is optional: a sparse row still yields the
 * fields the raw samples can recover.
 */
data class Metrics(
    val gameplaySec: Int,
    /** Steady-state FPS; from a run row this is a positive `avg_fps`. */
    val steadyFps: Double? = null,
    val stutterShare: Double? = null,
    val throttleOnsetSec: Int? = null,
    /** The engine's verdict class name. */
    val cls: String? = null,
    val confidence: Double? = null,
    val confident: Boolean? = null,
    val symptom: String? = null,
    val exitReason: String? = null,

    /** Whether a main window was seen; a run row counts it as seen when it records a main window class. */
    val windowSeen: Boolean = true,

    /** The verdict's proc_stat source was real. */
    val procStatReal: Boolean? = null,
    /** Thermal data was reported (headroom present or a positive thermal peak). */
    val thermalReporting: Boolean? = null,

    // Raw per-5-min series.
    val fpsBy5Min: List<Int> = emptyList(),
    val gpuBy5Min: List<Int> = emptyList(),
    val gpuClockBy5Min: List<Int> = emptyList(),

    // Raw extremes.
    val cpuTempMax: Int? = null,
    val gpuTempMax: Int? = null,
    val thermalPeak: Int? = null,

    /** Load shape from the verdict node; null when the node lacks it. */
    val gpuBusyP95: Int? = null,
    val hotThreadP95: Int? = null,
    val fpsCeilingReason: String? = null,
    /** GPU work per frame; only positive values are kept. */
    val gpuWorkPerFrame: Double? = null,
    /** Per-5-min GPU work per frame; null slots keep their position. */
    val gpuWorkBy5Min: List<Double?> = emptyList(),
    /** Frame-time tail: FPS p10 plus frame interval p50/p99. */
    val fpsP10: Double? = null,
    val frameTimeP50Ms: Double? = null,
    val frameTimeP99Ms: Double? = null,
    /** Display refresh rate; null when unknown. */
    val refreshHz: Double? = null,

    /** Crash identity. */
    val crashKind: String? = null,
    val crashCode: String? = null,
    val crashHash: String? = null,

    /** Hot thread's share per core class (little/big/prime), each within 0..1. */
    val hotThreadCoreShare: Map<String, Double>? = null,
    /** Per-5-min pipeline compile counts. */
    val pipelineCompilesBy5Min: List<Int> = emptyList(),
    val tessellationPipelines: Boolean? = null,

    /** Per-5-min major fault and memory-reclaim counts. */
    val majorFaultsBy5Min: List<Int> = emptyList(),
    val memReclaimBy5Min: List<Int> = emptyList(),

    /** Seconds during which frames stopped; null when not recorded. */
    val framesStoppedSec: Int? = null,

    /** Whether the main window was mapped; null when not recorded. */
    val mainWindowMapped: Boolean? = null,

    val basis: VerdictBasis? = null,

    /** The run was taken on external power; null when unknown. */
    val onExternalPower: Boolean? = null,
) {
    /**
     * Median GPU work per frame over the per-5-min series, dropping the first
     * slot when there are at least three; falls back to [gpuWorkPerFrame].
     */
    fun workPerFrame(): Double? {
        // The first slot is left out only when at least three remain, and null slots are skipped.
        // For [9.0, 2.0, 3.0, null], the median is taken over [2.0, 3.0], giving 2.5.
        val clean = (if (gpuWorkBy5Min.size >= 3) gpuWorkBy5Min.drop(1) else gpuWorkBy5Min).filterNotNull()
        // The median is null when no non-null slot survives. Only then is the stored single value
        // used.
        return medianOf(clean) ?: gpuWorkPerFrame
    }

    /** Load fields shared by the emitters; [detail] caps the series at 48 entries. */
    private fun JSONObject.putLoad(detail: Boolean) {
        gpuBusyP95?.let { put("gpu_busy_p95", it) }
        hotThreadP95?.let { put("hot_thread_p95", it) }
        fpsCeilingReason?.let { put("fps_ceiling_reason", it) }
        fpsP10?.let { put("fps_p10", it) }
        frameTimeP50Ms?.let { put("frame_time_p50_ms", it) }
        frameTimeP99Ms?.let { put("frame_time_p99_ms", it) }
        refreshHz?.let { put("refresh_hz", it) }
        // The emitted gpu_work_per_frame is workPerFrame(), not the stored field. When the series
        // has values, a fromJson/toJson round trip replaces the stored value with the series
        // median, rounded to two places.
        workPerFrame()?.let { put("gpu_work_per_frame", round2(it)) }
        if (gpuWorkBy5Min.isNotEmpty()) {
            // Null slots are written as JSON null rather than dropped, so slot positions survive
            // the round trip through works().
            put("gpu_work_by_5min", JSONArray(
                (if (detail) gpuWorkBy5Min.take(48) else gpuWorkBy5Min)
                    .map { it?.let(Companion::round2) ?: JSONObject.NULL },
            ))
        }
        putSignals(detail)
    }

    /** Signal fields shared by the emitters. */
    private fun JSONObject.putSignals(detail: Boolean) {
        hotThreadCoreShare?.let { shares ->
            put("hot_thread_core_share", JSONObject().apply {
                shares.forEach { (core, share) -> put(core, share) }
            })
        }
        putSignalsSeries(detail, "pipeline_compiles_by_5min", pipelineCompilesBy5Min)
        tessellationPipelines?.let { put("tessellation_pipelines", it) }
        putSignalsSeries(detail, "major_faults_by_5min", majorFaultsBy5Min)
        putSignalsSeries(detail, "mem_reclaim_by_5min", memReclaimBy5Min)
    }

    /** Puts a non-empty series under [key]; `detail` caps it at 48 entries. */
    private fun JSONObject.putSignalsSeries(detail: Boolean, key: String, series: List<Int>) {
        // An empty series is omitted entirely rather than written as an empty array.
        if (series.isNotEmpty()) {
            // With detail, only the first 48 five-minute slots are kept, which is the first four
            // hours. toJson passes false and writes the full series.
            put(key, JSONArray(if (detail) series.take(48) else series))
        }
    }

    // Absent fields are omitted rather than written as null. Every series is written uncapped, so
    // fromJson can rebuild the same values.
    fun toJson(): JSONObject = JSONObject().apply {
        put("gameplay_s", gameplaySec)
        steadyFps?.let { put("steady_fps", it) }
        stutterShare?.let { put("stutter_share", it) }
        throttleOnsetSec?.let { put("throttle_onset_s", it) }
        cls?.let { put("class", it) }
        confidence?.let { put("confidence", it) }
        confident?.let { put("confident", it) }
        symptom?.let { put("symptom", it) }
        exitReason?.let { put("exit_reason", it) }
        put("window_seen", windowSeen)
        procStatReal?.let { put("proc_stat_real", it) }
        thermalReporting?.let { put("thermal_reporting", it) }
        if (fpsBy5Min.isNotEmpty()) put("fps_by_5min", JSONArray(fpsBy5Min))
        if (gpuBy5Min.isNotEmpty()) put("gpu_by_5min", JSONArray(gpuBy5Min))
        if (gpuClockBy5Min.isNotEmpty()) put("gpu_clock_by_5min", JSONArray(gpuClockBy5Min))
        cpuTempMax?.let { put("cpu_temp_max", it) }
        gpuTempMax?.let { put("gpu_temp_max", it) }
        thermalPeak?.let { put("thermal_peak", it) }
        crashKind?.let { put("crash_kind", it) }
        crashCode?.let { put("crash_code", it) }
        crashHash?.let { put("crash_hash", it) }
        framesStoppedSec?.let { put("frames_stopped_s", it) }
        mainWindowMapped?.let { put("main_window_mapped", it) }
        basis?.let { put("basis", it.toJson()) }
        onExternalPower?.let { put("on_external_power", it) }
        putLoad(detail = false)
    }

    /** The flat report shape; series are capped at 48 entries. */
    fun toReportJson(): JSONObject = JSONObject().apply {
        put("gameplay_s", gameplaySec)
        // Unlike toJson, the report always carries these five keys and writes JSON null when a
        // value is absent.
        put("steady_fps", steadyFps ?: JSONObject.NULL)
        put("stutter_share", stutterShare ?: JSONObject.NULL)
        put("throttle_onset_s", throttleOnsetSec ?: JSONObject.NULL)
        put("class", cls ?: JSONObject.NULL)
        put("confidence", confidence ?: JSONObject.NULL)
        confident?.let { put("confident", it) }
        symptom?.let { put("symptom", it) }
        exitReason?.let { put("exit_reason", it) }
        put("window_seen", windowSeen)
        cpuTempMax?.let { put("cpu_temp_max", it) }
        gpuTempMax?.let { put("gpu_temp_max", it) }
        thermalPeak?.let { put("thermal_peak", it) }
        crashKind?.let { put("crash_kind", it) }
        crashCode?.let { put("crash_code", it) }
        crashHash?.let { put("crash_hash", it) }
        // These caps mirror the 48-entry cap that putLoad(detail = true) applies to its own
        // series.
        if (fpsBy5Min.isNotEmpty()) put("fps_by_5min", JSONArray(fpsBy5Min.take(48)))
        if (gpuBy5Min.isNotEmpty()) put("gpu_by_5min", JSONArray(gpuBy5Min.take(48)))
        if (gpuClockBy5Min.isNotEmpty()) put("gpu_clock_by_5min", JSONArray(gpuClockBy5Min.take(48)))
        basis?.let { put("basis", it.toJson()) }
        onExternalPower?.let { put("on_external_power", it) }
        putLoad(detail = true)
    }

    /** The verdict shape; null when there is no class. */
    fun toVerdictJson(): JSONObject? {
        // A verdict shape exists only when there is a class. Every other field may still be
        // absent.
        val klass = cls ?: return null
        return JSONObject().apply {
            put("class", klass)
            // Missing confidence is written as 0.0 rather than null, so this shape always has a
            // numeric confidence.
            put("confidence", confidence ?: 0.0)
            put("symptom", symptom ?: JSONObject.NULL)
            put("steady_fps", steadyFps ?: JSONObject.NULL)
            put("stutter_share", stutterShare ?: JSONObject.NULL)
            put("throttle_onset_s", throttleOnsetSec ?: JSONObject.NULL)
            put("gameplay_s", gameplaySec)
            putLoad(detail = true)
            if (gpuClockBy5Min.isNotEmpty()) put("gpu_clock_by_5min", JSONArray(gpuClockBy5Min.take(48)))
            if (fpsBy5Min.isNotEmpty()) put("fps_by_5min", JSONArray(fpsBy5Min.take(48)))
            basis?.let { put("basis", it.toJson()) }
        }
    }

    companion object {
        /** Null when the node is missing or has no gameplay_s. */
        fun fromJson(perf: JSONObject?): Metrics? {
            // The gameplay_s key must be present. A present but non-numeric value still yields 0
            // through optInt.
            if (perf == null || !perf.has("gameplay_s")) return null
            return Metrics(
                gameplaySec = perf.optInt("gameplay_s", 0),
                steadyFps = perf.optDoubleOrNull("steady_fps"),
                stutterShare = perf.optDoubleOrNull("stutter_share"),
                throttleOnsetSec = perf.optIntOrNull("throttle_onset_s"),
                cls = perf.optStringOrNull("class"),
                confidence = perf.optDoubleOrNull("confidence"),
                confident = if (perf.has("confident") && !perf.isNull("confident")) perf.optBoolean("confident") else null,
                symptom = perf.optStringOrNull("symptom"),
                exitReason = perf.optStringOrNull("exit_reason"),
                windowSeen = perf.optBoolean("window_seen", true),
                procStatReal = if (perf.has("proc_stat_real")) perf.optBoolean("proc_stat_real") else null,
                thermalReporting = if (perf.has("thermal_reporting")) perf.optBoolean("thermal_reporting") else null,
                fpsBy5Min = perf.optJSONArray("fps_by_5min").ints(),
                gpuBy5Min = perf.optJSONArray("gpu_by_5min").ints(),
                gpuClockBy5Min = perf.optJSONArray("gpu_clock_by_5min").ints(),
                cpuTempMax = perf.optIntOrNull("cpu_temp_max"),
                gpuTempMax = perf.optIntOrNull("gpu_temp_max"),
                thermalPeak = perf.optIntOrNull("thermal_peak"),
                gpuBusyP95 = perf.optIntOrNull("gpu_busy_p95"),
                hotThreadP95 = perf.optIntOrNull("hot_thread_p95"),
                fpsCeilingReason = perf.optStringOrNull("fps_ceiling_reason"),
                gpuWorkPerFrame = perf.optDoubleOrNull("gpu_work_per_frame")?.takeIf { it > 0.0 },
                gpuWorkBy5Min = perf.optJSONArray("gpu_work_by_5min")
                    .works(),
                fpsP10 = perf.optDoubleOrNull("fps_p10"),
                frameTimeP50Ms = perf.optDoubleOrNull("frame_time_p50_ms"),
                frameTimeP99Ms = perf.optDoubleOrNull("frame_time_p99_ms"),
                refreshHz = perf.optDoubleOrNull("refresh_hz")?.takeIf { it > 0.0 },
                crashKind = perf.optStringOrNull("crash_kind"),
                crashCode = perf.optStringOrNull("crash_code"),
                crashHash = perf.optStringOrNull("crash_hash"),
                hotThreadCoreShare = coreShareOf(perf.optJSONObject("hot_thread_core_share")),
                pipelineCompilesBy5Min = perf.optJSONArray("pipeline_compiles_by_5min").counts(),
                tessellationPipelines = perf.optBooleanOrNull("tessellation_pipelines"),
                majorFaultsBy5Min = perf.optJSONArray("major_faults_by_5min").counts(),
                memReclaimBy5Min = perf.optJSONArray("mem_reclaim_by_5min").counts(),
                framesStoppedSec = perf.optIntOrNull("frames_stopped_s"),
                mainWindowMapped = perf.optBooleanOrNull("main_window_mapped"),
                basis = VerdictBasis.fromJson(perf.optJSONObject("basis")),
                onExternalPower = perf.optBooleanOrNull("on_external_power"),
            )
        }

        /**
         * Rebuild from a stored run row: raw samples (`perf_by_5min`) plus the
         * run-level columns, with verdict fields taken from the `perf_verdict`
         * node when the row carries one.
         */
        fun fromRun(run: JSONObject): Metrics {
            val perf = run.optJSONObject("perf_verdict")
            // gameplay_s from the verdict node wins. Otherwise the row's session_length is used,
            // and 0 when neither exists.
            val gameplay = perf?.optIntOrNull("gameplay_s") ?: run.optInt("session_length", 0)
            val buckets = run.optJSONArray("perf_by_5min").objects()
            val fps = run.optJSONArray("fps_by_5min").ints()
            // Stored per-5-min work when present, else rebuilt from the raw samples.
            val works = perf?.optJSONArray("gpu_work_by_5min")?.works()
                ?.takeIf { it.isNotEmpty() }
                ?: workFromPerf(buckets, fps)
            // The fingerprint node supplies the crash kind and code, and its hash is used only
            // when the row has no crash_fingerprint_hash column.
            val fp = run.optJSONObject("crash_fingerprint")
            return Metrics(
                gameplaySec = gameplay,
                steadyFps = run.optDoubleOrNull("avg_fps")?.takeIf { it > 0.0 },
                stutterShare = run.optDoubleOrNull("stutter_share"),
                throttleOnsetSec = run.optIntOrNull("throttle_onset_s"),
                cls = perf?.optStringOrNull("class"),
                confidence = perf?.optDoubleOrNull("confidence"),
                confident = perf?.takeIf { it.has("confident") && !it.isNull("confident") }?.optBoolean("confident"),
                symptom = perf?.optStringOrNull("symptom"),
                exitReason = run.optStringOrNull("exit_reason"),
                windowSeen = run.has("main_window_class"),
                procStatReal = perf?.optStringOrNull("proc_stat")?.let { it == "real" },
                thermalReporting = run.has("thermal_headroom") || run.optInt("thermal_peak", 0) > 0,
                fpsBy5Min = fps,
                gpuBy5Min = buckets.mapNotNull { it.optIntOrNull("gpu_avg") },
                gpuClockBy5Min = buckets.mapNotNull { it.optIntOrNull("gpu_clk_mhz_avg") },
                cpuTempMax = buckets.mapNotNull { it.optIntOrNull("cpu_temp_max")?.takeIf { t -> t > 0 } }.maxOrNull(),
                gpuTempMax = buckets.mapNotNull { it.optIntOrNull("gpu_temp_max")?.takeIf { t -> t > 0 } }.maxOrNull(),
                thermalPeak = run.optIntOrNull("thermal_peak")
                    ?: buckets.mapNotNull { it.optIntOrNull("thermal_status_max") }.maxOrNull(),
                gpuBusyP95 = perf?.optIntOrNull("gpu_busy_p95"),
                hotThreadP95 = perf?.optIntOrNull("hot_thread_p95"),
                fpsCeilingReason = perf?.optStringOrNull("fps_ceiling_reason"),
                gpuWorkPerFrame = perf?.optDoubleOrNull("gpu_work_per_frame")?.takeIf { it > 0.0 },
                gpuWorkBy5Min = works,
                fpsP10 = perf?.optDoubleOrNull("fps_p10"),
                frameTimeP50Ms = run.optDoubleOrNull("frame_p50_ms")?.takeIf { it > 0.0 },
                frameTimeP99Ms = run.optDoubleOrNull("frame_p99_ms")?.takeIf { it > 0.0 },
                refreshHz = (perf?.optDoubleOrNull("refresh_hz") ?: run.optDoubleOrNull("display_refresh_hz"))
                    ?.takeIf { it > 0.0 },
                crashKind = fp?.optStringOrNull("kind"),
                crashCode = fp?.optStringOrNull("code"),
                crashHash = run.optStringOrNull("crash_fingerprint_hash")
                    ?: fp?.optStringOrNull("hash"),
                hotThreadCoreShare = coreShareOf(perf?.optJSONObject("hot_thread_core_share")),
                pipelineCompilesBy5Min = perf?.optJSONArray("pipeline_compiles_by_5min").counts(),
                tessellationPipelines = perf?.optBooleanOrNull("tessellation_pipelines"),
                majorFaultsBy5Min = perf?.optJSONArray("major_faults_by_5min").counts(),
                memReclaimBy5Min = perf?.optJSONArray("mem_reclaim_by_5min").counts(),
                framesStoppedSec = run.optIntOrNull("frames_stopped_s"),
                mainWindowMapped = run.optBooleanOrNull("main_window_mapped"),
                basis = VerdictBasis.fromRun(run),
                // Charging at either end counts as external power.
                onExternalPower = listOfNotNull(
                    run.optBooleanOrNull("charging_start"),
                    run.optBooleanOrNull("charging"),
                ).takeIf { it.isNotEmpty() }?.any { it },
            )
        }

        /** Core-class shares within 0..1; null when the node is missing or has none. */
        internal fun coreShareOf(node: JSONObject?): Map<String, Double>? {
            // A present node with no valid share also yields null, via the takeIf below.
            if (node == null) return null
            // Only these three keys are read. A value outside 0..1 drops that key rather than
            // being clamped, and other keys in the node are ignored.
            val shares = listOf("little", "big", "prime").mapNotNull { k ->
                node.optDoubleOrNull(k)?.takeIf { it in 0.0..1.0 }?.let { k to it }
            }.toMap()
            return shares.takeIf { it.isNotEmpty() }
        }

        /**
         * Rebuilds per-5-min work per frame from the raw samples; null slots
         * keep array position. Empty when the series don't line up or no slot
         * yields a value.
         */
        fun workFromPerf(perf: List<JSONObject>, fps: List<Int>): List<Double?> =
            if (perf.isNotEmpty() && perf.size == fps.size) {
                val work = perf.indices.map {
                    // Each slot is passed gpu_avg, gpu_clk_mhz_avg and that slot's FPS. A missing
                    // sample value is passed as null, not 0.
                    SessionVerdict.gpuWorkPerFrame(
                        perf[it].optDoubleOrNull("gpu_avg"),
                        perf[it].optDoubleOrNull("gpu_clk_mhz_avg"),
                        fps[it].toDouble(),
                    )
                }.takeIf { samples -> samples.any { it != null } }
                if (work != null) work else emptyList()
            } else {
                emptyList()
            }

        /**
         * Rounds to two decimals, half up, through a long. For example, 2.346 becomes 234.6, then
         * 235, then 2.35.
         */
        private fun round2(v: Double): Double = Math.round(v * 100) / 100.0

        /** Median; an even count gives the mean of the two middle values. */
        private fun medianOf(xs: List<Double>): Double? {
            if (xs.isEmpty()) return null
            val s = xs.sorted()
            // An odd count takes the middle value. For [1.0, 3.0, 4.0, 8.0] the even-count branch
            // gives (3.0 + 4.0) / 2 = 3.5.
            return if (s.size % 2 == 1) {
                s[s.size / 2]
            } else {
                (s[s.size / 2 - 1] + s[s.size / 2]) / 2.0
            }
        }
    }
}
