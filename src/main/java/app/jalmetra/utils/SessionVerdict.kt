package app.jalmetra.utils

import app.jalmetra.powercontrol.metrics.CpuClusterKind
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Builds the `perf_verdict` block of the session diagnostics from the sampled session metrics.
 */
object SessionVerdict {

    // Label of the cluster holding core idx: first = little, last = big, any other = mid;
    // "cpu" when the core is in no cluster or there is only one cluster.
    private fun clusterLabel(kinds: List<List<Int>>, idx: Int): String {
        // A core listed in several clusters takes the first cluster's label.
        val i = kinds.indexOfFirst { idx in it }
        if (i < 0 || kinds.size <= 1) return "cpu"
        return when (i) {
            0 -> "little"
            kinds.lastIndex -> "big"
            else -> "mid"
        }
    }

    // FPS declined across the session: prefer the 5-min series, else fall back to per-5-min
    // gameplay means (the first window is skipped when the 5-min series has 3+ entries).
    private fun fpsDeclines(by5Min: List<*>, gameplay: List<SessionSample>): Boolean {
        val series: List<Double> = if (by5Min.isNotEmpty()) {
            // toInt truncates each entry, so 59.9 fps counts as 59.
            by5Min.map { (it as Number).toInt().toDouble() }
        } else {
            gameplay.groupBy { it.t / 300 }.toSortedMap().values.map { b -> b.sumOf { it.fps.toDouble() } / b.size }
        }
        // The trim is keyed to by5Min's size, so the gameplay fallback, used only when by5Min is
        // empty, is never trimmed.
        val s = if (by5Min.size >= 3) series.drop(1) else series
        if (s.size < 2) return false
        // Declining means the last window is under 90% of the first. From 60, anything below 54
        // declines.
        return s.last() < s.first() * 0.9
    }

    class Input(
        val samples: List<SessionSample>,
        val intervalSec: Int,
        val clusterCpuinfoMaxMhz: IntArray,
        val clusterCores: List<List<Int>>,
        val gpuTopMhz: Int?,
        val hotThreadName: String?,
        val trimEvents: Int,
        val designCapDetected: Boolean,
        val fpsCap: Int,
        /** Share of stutter frames, or null when unavailable — drives the symptom fallback. */
        val stutterShare: Double?,
        /** Per-5-min fps series — decides whether a thermal_gpu session's fps declined. */
        val fpsBy5Min: List<Number>,
        /** Legacy per-cause shares, consulted when the sample-based verdict is none or not confident. */
        val legacyShare: Map<String, Double>?,
        /** Display refresh rate; non-positive means unknown. */
        val refreshHz: Double,
        /** Per-cluster kinds in cpu-index order, used for the hot thread's core share. */
        val clusterKinds: List<CpuClusterKind>?,
        /** Lever signals — all nullable; emitted only when present. */
        val majorFaultsBy5Min: List<Number>?,
        val memReclaimBy5Min: List<Number>?,
        val pipelineCompilesBy5Min: List<Number>?,
        val tessellationPipelines: Boolean?,
    )

    class Result(
        /** "sync_spin"|"memory"|"thermal_gpu"|"gpu"|"cpu_single"|"cpu_multi"|"present_locked"|"not_saturated"|"none" */
        private val cls: String,
        private val confident: Boolean,
        private val confidence: Double,
        /** "stutter"|"heat_drop"|"low_fps"|"none" */
        private val symptom: String,
        val gameplaySec: Int,
        private val shares: Map<String, Double>,
        private val thermalGpu: Boolean,
        private val procStatReal: Boolean,
        private val thermalSignal: String,
        private val throttleOnsetSec: Int?,
        private val fpsBeforeOnset: Double?,
        private val fpsAfterOnset: Double?,
        private val hot: Map<String, Any>?,
        /** Input stutter share, emitted as stutter_share. */
        private val stutterShare: Double?,
        private val source: String?,
        /** Load facts describing the session — never a cause. */
        private val load: Load?,
        /** Lever signals — written into perf_verdict only when non-null. */
        private val signals: LeverSignals?,
        private val trimEvents: Int,
        private val availMinMb: Int?,
        private val memoryHard: Boolean,
    ) {
        fun properties(): Map<String, Any> = buildMap {
            put(
                "perf_verdict",
                buildMap<String, Any> {
                    put("v", 1)
                    put("class", cls)
                    put("confident", confident)
                    put("confidence", ((confidence * 100).roundToInt()) / 100.0)
                    put("symptom", symptom)
                    put("gameplay_s", gameplaySec)
                    put("shares", shares.mapValues { ((it.value * 100).roundToInt()) / 100.0 })
                    put("thermal_gpu", thermalGpu)
                    put("proc_stat", if (procStatReal) "real" else "proxy")
                    put("thermal_signal", thermalSignal)
                    put("trim_events", trimEvents)
                    availMinMb?.let { put("avail_min_mb", it) }
                    put("memory_hard", memoryHard)
                    hot?.let { put("hot", it) }
                    fpsBeforeOnset?.let { put("fps_before_onset", ((it * 10).roundToInt()) / 10.0) }
                    fpsAfterOnset?.let { put("fps_after_onset", ((it * 10).roundToInt()) / 10.0) }
                    put("card", "none")
                    source?.let { put("source", it) }
                    load?.let { l ->
                        l.gpuBusyP95?.let { put("gpu_busy_p95", it) }
                        l.hotThreadP95?.let { put("hot_thread_p95", it) }
                        put("fps_ceiling_reason", l.fpsCeilingReason)
                        l.fpsP10?.let { put("fps_p10", ((it * 10).roundToInt()) / 10.0) }
                        l.refreshHz?.let { put("refresh_hz", ((it * 10).roundToInt()) / 10.0) }
                        l.gpuWorkPerFrame?.let { put("gpu_work_per_frame", ((it * 100).roundToInt()) / 100.0) }
                        if (l.windows.isNotEmpty()) {
                            // Missing window values are written as -1.
                            put("gpu_work_by_5min", l.windows.map { it.gpuWorkPerFrame?.let { w -> ((w * 100).roundToInt()) / 100.0 } ?: -1.0 })
                            put("gpu_clock_mhz_by_5min", l.windows.map { it.gpuClockMhz ?: -1 })
                        }
                    }
                    signals?.putInto(this)
                },
            )
            // These keys sit beside perf_verdict, not inside it. throttle_signal repeats
            // thermal_signal.
            stutterShare?.let { put("stutter_share", Math.round(it * 10000) / 10000.0) }
            throttleOnsetSec?.let { put("throttle_onset_s", it) }
            put("throttle_signal", thermalSignal)
        }
    }

    /** Lever signals; every field nullable and written only when present. */
    class LeverSignals(
        private val hotThreadCoreShare: Map<String, Double>?,          // unconditional lever signal (NOT verdict-gated)
        private val pipelineCompilesBy5Min: List<Number>?,
        private val tessellationPipelines: Boolean?,
        private val majorFaultsBy5Min: List<Int>?,
        private val memReclaimBy5Min: List<Int>?,
    ) {
        fun putInto(out: MutableMap<String, Any>) {
            hotThreadCoreShare?.let { out["hot_thread_core_share"] = it }
            pipelineCompilesBy5Min?.let { out["pipeline_compiles_by_5min"] = it }
            tessellationPipelines?.let { out["tessellation_pipelines"] = it }
            majorFaultsBy5Min?.let { out["major_faults_by_5min"] = it }
            memReclaimBy5Min?.let { out["mem_reclaim_by_5min"] = it }
        }

        companion object {
            /** Build from the session evidence — NO verdict/share gate. */
            fun of(input: Input, gameplay: List<SessionSample>): LeverSignals = LeverSignals(
                hotThreadCoreShare = CpuClusterLayout.coreShare(gameplay.map { it.hotPct to it.hotCore }, input.clusterKinds),
                pipelineCompilesBy5Min = input.pipelineCompilesBy5Min,
                tessellationPipelines = input.tessellationPipelines,
                majorFaultsBy5Min = input.majorFaultsBy5Min?.map { v -> v.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt() },
                memReclaimBy5Min = input.memReclaimBy5Min?.map { v -> v.toLong().coerceIn(0, Int.MAX_VALUE.toLong()).toInt() },
            )
        }
    }

    class Load(
        val gpuBusyP95: Int?,
        val hotThreadP95: Int?,
        val fpsCeilingReason: String,
        /** Median over the windows (first dropped when 3+ exist). */
        val gpuWorkPerFrame: Double?,
        val windows: List<LoadWindow>,     // per-5-min clock and work pairs
        val fpsP10: Double?,
        val refreshHz: Double?,            // null when unknown
    )

    class LoadWindow(val gpuClockMhz: Int?, val gpuWorkPerFrame: Double?)

    /** GPU busy fraction times clock, per frame; null on missing or out-of-range input. */
    fun gpuWorkPerFrame(gpuBusyPct: Double?, clockMHz: Double?, fpsMedian: Double?): Double? {
        if (gpuBusyPct == null || clockMHz == null || fpsMedian == null ||
            gpuBusyPct < 0 || clockMHz <= 0 || fpsMedian <= 0
        ) return null
        /**
         * At 80% busy, 600 MHz and 60 fps, the result is 0.8 × 600 / 60 = 8.0.
         */
        return gpuBusyPct / 100.0 * clockMHz / fpsMedian
    }

    /** Precedence ladder — exactly one label: "cap" / "both" / "main_thread" / "gpu" / "none". */
    fun fpsCeilingReason(
        fpsMedian: Double?, fpsP90: Double?, fpsCap: Int, refreshHz: Double,
        gpuBusyP95: Int?, hotThreadP95: Int?,
    ): String {
        // The ceiling is the lower of a positive fps cap and a positive refresh rate. It is null
        // when neither is positive.
        val ceiling = listOfNotNull(
            fpsCap.takeIf { it > 0 }?.toDouble(),
            refreshHz.takeIf { it > 0 },
        ).minOrNull()
        // With a 60 fps cap, a median of 58.2 or more reads as cap.
        if (fpsMedian != null && ceiling != null && fpsMedian >= ceiling * 0.97) return "cap"
        // The median counts as near the ceiling at 90% of either the ceiling or its own p90.
        val nearCeiling = fpsMedian != null && listOfNotNull(ceiling, fpsP90)
            .any { fpsMedian >= it * 0.9 }
        if (gpuBusyP95 != null && hotThreadP95 != null && gpuBusyP95 >= 85 && hotThreadP95 >= 75 && nearCeiling) return "both"
        if (hotThreadP95 != null && hotThreadP95 >= 75 && (gpuBusyP95 == null || gpuBusyP95 < 85)) return "main_thread"
        // gpu needs p95 busy of 90, while both needs 85. A GPU at 85–89 with a cool hot thread
        // therefore falls to none.
        if (gpuBusyP95 != null && gpuBusyP95 >= 90) return "gpu"
        return "none"
    }

    /** Nearest-rank p95, rounded to an integer. */
    private fun p95(values: List<Int>): Int? =
        percentile(values.map { it.toDouble() }, 0.95)?.roundToInt()

    /** Nearest-rank percentile over the sorted values (index = ceil(pct*n) - 1 clamped). */
    private fun percentile(values: List<Double>, pct: Double): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // Over 10 values, p95 picks index 9, the largest.
        val idx = (ceil(pct * sorted.size).toInt() - 1).coerceIn(0, sorted.size - 1)
        return sorted[idx]
    }

    /** Legacy 0..1 shares: gpu<0.4 -> none; else thermal>=0.5 -> thermal_gpu else gpu. */
    private fun legacyVerdict(share: Map<String, Double>?): Pair<String, Double>? {
        if (share == null) return null
        // Without a gpu share there is no legacy verdict. A missing thermal share counts as 0.
        val gpu = share["gpu"] ?: return null
        val thermal = share["thermal"] ?: 0.0
        if (gpu < 0.4) return null
        return if (thermal >= 0.5) "thermal_gpu" to gpu else "gpu" to gpu
    }

    // Big-cluster or GPU max clock below 85% of its ceiling while warm, and no cap active.
    private fun clockThrottled(s: SessionSample, inp: Input, gpuTop: Int?): Boolean {
        val bigIdx = inp.clusterCpuinfoMaxMhz.lastIndex
        val bigCeil = inp.clusterCpuinfoMaxMhz.getOrNull(bigIdx)
        // The last cluster is taken as the big one. A non-positive sampled clock is ignored.
        val bigMax = s.clusterMaxMhz?.getOrNull(bigIdx)?.takeIf { it > 0 }
        // A 3000 MHz ceiling counts as dropped below 2550.
        val bigDrop = bigCeil != null && bigMax != null && bigMax < bigCeil * 0.85
        val gpuDrop = gpuTop != null && s.gpuMaxMhz != null && s.gpuMaxMhz > 0 && s.gpuMaxMhz < gpuTop * 0.85
        // Missing temperatures read as 0, so such samples are never warm.
        val warm = (s.cpuTempC ?: 0) >= 80 || (s.skinTempC ?: 0) >= 45
        return !s.capActive && (bigDrop || gpuDrop) && warm
    }

    /** Kernel share (sys / (user + sys)) of the hot thread's ticks over a rolling 5 s window;
     *  null where the window has no ticks. */
    private fun kernelShares(samples: List<SessionSample>): Array<Double?> {
        val out = arrayOfNulls<Double>(samples.size)
        var u = 0L
        var y = 0L
        var start = 0
        // The eviction loop can never pass i, because a sample is never 5 s older than itself, so
        // start stays at or below i. The window therefore holds the samples with t greater than
        // current t minus 5, and it relies on t ascending.
        for (i in samples.indices) {
            u += (samples[i].hotUserTicks ?: 0).toLong()
            y += (samples[i].hotSysTicks ?: 0).toLong()
            // Evict samples 5 s or more older than the current one.
            while (samples[start].t <= samples[i].t - 5) {
                u -= (samples[start].hotUserTicks ?: 0).toLong()
                y -= (samples[start].hotSysTicks ?: 0).toLong()
                start++
            }
            val total = u + y
            if (total > 0) out[i] = y.toDouble() / total.toDouble()
        }
        return out
    }

    /** Index where a run of matching samples first spans sustainedSec seconds (a miss resets the run). */
    private fun sustainedStart(
        samples: List<SessionSample>, sustainedSec: Int, pred: (SessionSample) -> Boolean,
    ): Int? {
        var runStart = -1
        for ((i, s) in samples.withIndex()) {
            if (pred(s)) {
                if (runStart < 0) runStart = i
                // Returns the index where the run began, not where it became sustained. Matches at
                // t=0,5,…,20 with sustainedSec 20 return the t=0 index. A single matching sample
                // qualifies only when sustainedSec is 0 or less.
                if (s.t - samples[runStart].t >= sustainedSec) return runStart
            } else runStart = -1
        }
        return null
    }

    /** First throttle evidence: thermal status >= 2 sustained 20 s -> "status";
     *  else, only when no sample reports status >= 1, clock drop + temp sustained 30 s -> "clock_temp". */
    private fun thermalOnset(samples: List<SessionSample>, inp: Input, gpuTop: Int?): Pair<String, Int>? {
        sustainedStart(samples, 20) { (it.thermalStatus ?: 0) >= 2 }?.let { return "status" to it }
        // Any status of 1 or more anywhere in the session disables the clock/temp fallback, even
        // when status never stayed at 2 for 20 s.
        if (samples.any { (it.thermalStatus ?: 0) >= 1 }) return null
        return sustainedStart(samples, 30) { clockThrottled(it, inp, gpuTop) }?.let { "clock_temp" to it }
    }

    private fun minuteMedianFps(slice: List<SessionSample>): Double? {
        if (slice.isEmpty()) return null
        // Fps is averaged per minute of t, then the median of those minute means is taken.
        val medians = slice.groupBy { it.t / 60 }.values
            .map { b -> b.sumOf { it.fps.toDouble() } / b.size }
        return median(medians)
    }

    private fun stutterShareOf(slice: List<SessionSample>): Double? {
        val frames = slice.sumOf { it.frames.toLong() }
        // No frames gives null rather than 0.
        if (frames <= 0) return null
        return slice.sumOf { it.stutterFrames.toLong() }.toDouble() / frames.toDouble()
    }

    private fun hotSummary(samples: List<SessionSample>, inp: Input): Map<String, Any>? {
        val hot = samples.filter { it.hotPct != null }
        if (hot.isEmpty()) return null
        return buildMap<String, Any> {
            inp.hotThreadName?.let { put("name", it) }
            median(hot.mapNotNull { it.hotPct?.toDouble() })?.let { put("pct_p50", it.roundToInt()) }
            val y = hot.sumOf { (it.hotUserTicks ?: 0).toLong() }
            val s = hot.sumOf { (it.hotSysTicks ?: 0).toLong() } + y
            if (s > 0) put("user_share", round2(y.toDouble() / s.toDouble()))
            median(hot.mapNotNull { it.hotVolPerSec?.toDouble() })?.let { put("vol_ps", it.roundToInt()) }
            median(hot.mapNotNull { it.hotInvolPerSec?.toDouble() })?.let { put("invol_ps", it.roundToInt()) }
            // The most frequent hot core names the cluster.
            hot.mapNotNull { it.hotCore }.groupingBy { it }.eachCount()
                .maxByOrNull { it.value }?.let { put("cluster", clusterLabel(inp.clusterCores, it.key)) }
        }
    }

    /** Share of frames slower than three times the median frame time; null for an empty histogram. */
    fun stutterShare(histogramMs: LongArray): Double? {
        val total = histogramMs.sum()
        if (total <= 0) return null
        var slow = 0L
        // Only buckets strictly above three times the median bucket count as slow. A 16 ms median
        // counts buckets 49 and up. When that start is past the end, the share is 0.
        for (i in histogramMedianMs(histogramMs) * 3 + 1 until histogramMs.size) {
            slow += histogramMs[i]
        }
        return slow.toDouble() / total
    }

    /** Bucket (ms) holding the median frame; 0 for an empty histogram. */
    fun histogramMedianMs(histogramMs: LongArray): Int {
        val total = histogramMs.sum()
        if (total <= 0) return 0
        var acc = 0L
        for (i in histogramMs.indices) {
            acc += histogramMs[i]
            // 2·acc ≥ total finds the lower median bucket without division.
            if (2 * acc >= total) return i
        }
        return histogramMs.lastIndex
    }

    private fun median(v: List<Double>): Double? {
        if (v.isEmpty()) return null
        val s = v.sorted()
        val i = s.size / 2
        return if (s.size % 2 == 0) (s[i - 1] + s[i]) / 2.0 else s[i]
    }

    private fun round2(d: Double): Double = (d * 100).roundToInt() / 100.0

    fun compute(input: Input): Result {
        // An empty gameplay set yields 0 for every share.
        fun computeShare(total: Int, n: Int): Double = if (total == 0) 0.0 else n.toDouble() / total
        fun computeCoverage(total: Int, slice: List<SessionSample>, pred: (SessionSample) -> Boolean): Double =
            if (total == 0) 0.0 else slice.count(pred).toDouble() / total

        val interval = input.intervalSec.coerceAtLeast(1)
        // Load-phase exclusion: only t >= 120 s with rendered frames counts as gameplay.
        val gameplay = input.samples.filter { it.t >= 120 && it.fps > 0 }
        // Each gameplay sample counts as one interval, so gaps between samples add nothing.
        // interval is coerced to at least 1, so a zero or negative interval cannot zero the
        // session.
        val gameplaySecInt = gameplay.size * interval
        // CPU totals count as real only when most gameplay samples carry them.
        val procStatReal = gameplay.isNotEmpty() && gameplay.count { it.cpuTotal != null } * 2 > gameplay.size

        // Per-sample rule counts.
        val ks = kernelShares(gameplay)
        var nSync = 0
        var nMemory = 0
        var nGpu = 0
        var nCpu1 = 0
        var nCpuN = 0
        var nPresent = 0
        val hotStates = gameplay.mapNotNull { it.hotState }
        val hotSleepShare =
            if (hotStates.isEmpty()) 0.0 else hotStates.count { it == 'S' }.toDouble() / hotStates.size
        // Without a reported top GPU clock, the highest sampled GPU max clock over gameplay stands
        // in as the ceiling.
        val topGpu = input.gpuTopMhz ?: gameplay.mapNotNull { it.gpuMaxMhz }.maxOrNull()
        for (i in gameplay.indices) {
            val s = gameplay[i]
            val hot = s.hotPct
            val k = ks[i]
            val gpu = s.gpuBusy
            val sync = (hot != null && hot >= 85 && k != null && k >= 0.5)
                || (hotSleepShare > 0.5 &&
                    (s.hotVolPerSec ?: 0) > 5000 && hot != null && hot < 50)
                || ((s.wineserverPct ?: 0) >= 80 && hot != null && hot < 50)
            // Sync spin counts only while the GPU is not busy.
            if (sync && (gpu ?: 0) < 60) nSync++
            val freqRatio = if (s.gpuMhz != null && topGpu != null && topGpu > 0) {
                s.gpuMhz.toDouble() / topGpu.toDouble()
            } else null
            val cpuHot = if ((s.thermalStatus ?: 0) >= 2 || clockThrottled(s, input, topGpu)) {
                s.cpuTotal != null && s.cpuTotal >= 70
            } else {
                // Elvis binds tighter than ||, so an unknown clock ratio reads as false and the
                // CPU total test still applies.
                freqRatio?.let { it < 0.9 } ?: false || (s.cpuTotal != null && s.cpuTotal >= 60)
            }
            // A busy GPU counts only while the CPU is not hot. Under throttling that means a CPU
            // total below 70. Otherwise it also needs the GPU clock at 90% or more of topGpu and a
            // CPU total below 60.
            if (gpu != null && gpu >= 85 && !cpuHot) nGpu++
            if (hot != null && hot >= 85 && k != null && k < 0.4 && (gpu ?: 0) < 75) nCpu1++
            if (s.cpuTotal != null && s.cpuTotal >= 80 && (s.coreMax ?: 0) < 90 && (gpu ?: 0) < 75) nCpuN++
            val multiple = s.refreshMultipleFrames
            // Integer form of "more than 70% of frames land on a refresh multiple". With 60
            // frames, 43 qualify because 430 is above 420.
            if (s.frames > 0 && multiple * 10 > s.frames * 7 && (gpu ?: 0) < 70 && (hot ?: 0) < 85) nPresent++
            if ((s.availMb != null && s.availMb < 300) || s.lowMemory || s.trimEvent) nMemory++
        }

        // Per-rule share of the gameplay samples.
        val shares = linkedMapOf(
            "sync" to computeShare(gameplay.size, nSync),
            "gpu" to computeShare(gameplay.size, nGpu),
            "cpu1" to computeShare(gameplay.size, nCpu1),
            "cpuN" to computeShare(gameplay.size, nCpuN),
            "present" to computeShare(gameplay.size, nPresent),
            "memory" to computeShare(gameplay.size, nMemory),
        )

        // thermal_gpu: after a throttle onset, a busy GPU before it plus an fps drop or a
        // stutter rise after it.
        val onset = thermalOnset(gameplay, input, topGpu)
        val onsetT = onset?.second?.let { gameplay[it].t }
        // The windows are 300 s either side. The onset sample belongs to the after window.
        val beforeSlice = onsetT?.let { gameplay.filter { s -> s.t >= it - 300 && s.t < it } } ?: emptyList()
        val afterSlice = onsetT?.let { gameplay.filter { s -> s.t >= it && s.t < it + 300 } } ?: emptyList()
        val fpsBefore = minuteMedianFps(beforeSlice)
        val fpsAfter = minuteMedianFps(afterSlice)
        val stutterBefore = stutterShareOf(beforeSlice)
        val stutterAfter = stutterShareOf(afterSlice)
        // With no frames before the onset, stutterBefore is null and counts as 0. Any positive
        // stutter after the onset then meets the rise.
        val stutterRatioMet = (fpsBefore != null && fpsAfter != null && fpsAfter < fpsBefore * 0.9) ||
            (stutterAfter != null && stutterAfter > 0 && stutterAfter >= 2 * (stutterBefore ?: 0.0))
        val gpuBeforeMedian = onsetT?.let { onT ->
            median(gameplay.filter { it.t >= onT - 120 && it.t < onT }.mapNotNull { it.gpuBusy?.toDouble() })
        }
        // An onset within the first 120 s of gameplay, or one preceded mostly by status >= 2,
        // means the session ran hot from the start; the whole-session GPU median decides then.
        val hotSustainedAtStart = onset?.second?.let { onsetIndex ->
            if (onsetIndex * interval < 120) {
                true
            } else {
                // onsetT is non-null whenever onset is, and this branch runs only with an onset.
                val beforeOnset = gameplay.filter { it.t < onsetT!! }
                beforeOnset.count { (it.thermalStatus ?: 0) >= 2 }.toDouble() >= beforeOnset.size * 0.5
            }
        } ?: false
        val authoredGpuBusyMedian = median(gameplay.mapNotNull { it.gpuBusy?.toDouble() })
        // thermal_gpu needs at least 600 s of gameplay.
        val thermalGpu = gameplaySecInt >= 600 && (
            if (hotSustainedAtStart) authoredGpuBusyMedian != null && authoredGpuBusyMedian >= 70
            else onset != null && gpuBeforeMedian != null && gpuBeforeMedian >= 70 && stutterRatioMet
            )

        // Hard memory pressure: repeated trims together with low available memory.
        val minAvailMb = gameplay.mapNotNull { it.availMb }.minOrNull()
        val memoryHard = input.trimEvents >= 3 &&
            minAvailMb != null && minAvailMb < 1024

        // Selection: the first rule to fire in priority order; short sessions stay "none".
        val ceiling = input.fpsCap.takeIf { it > 0 }?.toDouble()
        val fpsMedianAll = minuteMedianFps(gameplay)
        val firedInPriority = listOf(
            "sync_spin" to (shares.getValue("sync") >= 0.3),
            "memory" to memoryHard,
            "thermal_gpu" to thermalGpu,
            "gpu" to (shares.getValue("gpu") >= 0.3),
            "cpu_single" to (shares.getValue("cpu1") >= 0.3),
            "cpu_multi" to (shares.getValue("cpuN") >= 0.3),
            "present_locked" to (shares.getValue("present") >= 0.3),
            "memory" to (shares.getValue("memory") >= 0.3),
        ).firstOrNull { it.second }?.first
        val cls = when {
            // Under 300 s of gameplay the class is always none, whatever rules fired.
            gameplaySecInt < 300 -> "none"
            firedInPriority != null -> firedInPriority
            fpsMedianAll != null && fpsMedianAll < 30.0 && !input.designCapDetected -> "not_saturated"
            else -> "none"
        }

        val coverage = when (cls) {
            "thermal_gpu" -> computeCoverage(gameplay.size, gameplay) { it.thermalStatus != null || it.cpuTempC != null || it.skinTempC != null }
            "gpu" -> computeCoverage(gameplay.size, gameplay) { it.gpuBusy != null }
            "sync_spin", "cpu_single" -> computeCoverage(gameplay.size, gameplay) { it.hotPct != null }
            "cpu_multi" -> computeCoverage(gameplay.size, gameplay) { it.cpuTotal != null }
            "memory" -> computeCoverage(gameplay.size, gameplay) { it.availMb != null }
            "present_locked" -> 1.0
            else -> 0.0
        }
        // Share-based classes are judged by their share and its margin over the strongest other
        // share; thermal_gpu and hard memory have full strength and are judged by coverage alone.
        val shareKey = mapOf(
            "sync_spin" to "sync", "gpu" to "gpu", "cpu_single" to "cpu1",
            "cpu_multi" to "cpuN", "present_locked" to "present", "memory" to "memory",
        )
        val shareBased = cls in shareKey && (cls != "memory" || !memoryHard)
        val strength: Double
        val margin: Double
        if (shareBased) {
            val key = shareKey.getValue(cls)
            strength = shares.getValue(key)
            // The margin is measured against the strongest other share. Sync 0.7 against gpu 0.3
            // gives 0.4.
            margin = strength - (shares.filter { it.key != key }.values.maxOrNull() ?: 0.0)
        } else {
            // thermal_gpu and hard memory take full strength, so their confidence equals their
            // coverage. none and not_saturated get 0.
            strength = if (cls == "thermal_gpu" || cls == "memory") 1.0 else 0.0
            margin = 0.0
        }

        val confident = when (cls) {
            "none", "not_saturated" -> false
            "cpu_single", "cpu_multi", "sync_spin" -> procStatReal
            else -> true
        } && if (shareBased) {
            // A confident share-based class needs a share of at least 0.6, a 0.25 lead and 80%
            // coverage.
            strength >= 0.6 && margin >= 0.25 && coverage >= 0.8
        } else {
            coverage >= 0.8
        }
        // Confidence is strength times coverage.
        var confidence = (strength * coverage).coerceIn(0.0, 1.0)
        // A hot-from-start thermal_gpu verdict never reports more than 0.8 confidence.
        if (cls == "thermal_gpu" && hotSustainedAtStart) confidence = minOf(confidence, 0.8)

        // Fall back to the legacy shares when no confident class was found.
        val legacy = if (gameplaySecInt < 300 || (cls != "none" && confident)) null else legacyVerdict(input.legacyShare)
        val finalCls = legacy?.first ?: cls
        // legacyVerdict returns only gpu shares of 0.4 or more, so a legacy class always comes out
        // confident. Its confidence is capped at 0.6.
        val finalConfident = legacy?.let { it.second >= 0.4 } ?: confident
        val finalConfidence = legacy?.let { minOf(0.6, it.second) } ?: confidence

        // Symptom: a hot-from-start thermal_gpu verdict -> heat_drop or low_fps by the 5-min fps
        // trend; otherwise low_fps -> stutter (input share) -> heat_drop -> none.
        val third = gameplay.size / 3
        // With fewer than 3 gameplay samples, third is 0 and the first/last comparison is skipped.
        val firstFps = if (third > 0) median(gameplay.take(third).map { it.fps.toDouble() }) else null
        val lastFps = if (third > 0) median(gameplay.takeLast(third).map { it.fps.toDouble() }) else null
        val heatDrop = (fpsBefore != null && fpsAfter != null && fpsAfter < fpsBefore * 0.9) ||
            (firstFps != null && lastFps != null && lastFps < firstFps * 0.85)

        val finalSymptom = when {
            legacy == null && cls == "thermal_gpu" && hotSustainedAtStart ->
                if (fpsDeclines(input.fpsBy5Min, gameplay)) "heat_drop" else "low_fps"
            // low_fps outranks stutter and heat_drop. The ceiling here comes from the fps cap
            // only, not the refresh rate.
            fpsMedianAll != null && (fpsMedianAll < 30.0 || ceiling != null && fpsMedianAll < ceiling * 0.9) -> "low_fps"
            input.stutterShare != null && input.stutterShare >= 0.01 -> "stutter"
            heatDrop -> "heat_drop"
            else -> "none"
        }

        val thermalSignal = onset?.first ?: "none"
        // This is the gameplay index times the interval, so it counts seconds from the first
        // gameplay sample, not the sample's t. Onset at index 10 with a 2 s interval gives 20,
        // even when that sample's t is 140.
        val throttleOnsetS = onset?.second?.let { it * interval }
        val hot = hotSummary(gameplay, input)
        val source = if (legacy != null) "legacy" else null
        val load = load(input.samples.filter { it.fps > 0 }, gameplay, fpsMedianAll, input)
        val signals = LeverSignals.of(input, gameplay)

        return Result(
            cls = finalCls,
            confident = finalConfident,
            confidence = finalConfidence,
            symptom = finalSymptom,
            gameplaySec = gameplaySecInt,
            shares = shares,
            thermalGpu = thermalGpu,
            procStatReal = procStatReal,
            thermalSignal = thermalSignal,
            throttleOnsetSec = throttleOnsetS,
            fpsBeforeOnset = fpsBefore,
            fpsAfterOnset = fpsAfter,
            hot = hot,
            stutterShare = input.stutterShare,
            source = source, load = load, signals = signals,
            trimEvents = input.trimEvents,
            availMinMb = minAvailMb,
            memoryHard = memoryHard,
        )
    }

    // Load facts over the gameplay samples, plus per-5-min GPU clock and work-per-frame windows
    // over every sample that rendered frames.
    private fun load(
        healthy: List<SessionSample>, gameplay: List<SessionSample>, fpsMedian: Double?, inp: Input,
    ): Load? {
        if (healthy.isEmpty()) return null
        val gpuP95 = p95(gameplay.mapNotNull { it.gpuBusy })
        val hotP95 = p95(gameplay.mapNotNull { it.hotPct })
        val fpsP90 = percentile(gameplay.map { it.fps.toDouble() }, 0.90)
        // Windows use every sample with frames, load phase included, grouped by 5 min of t.
        val windows = healthy.groupBy { it.t / 300 }.toSortedMap().values.map { bucket ->
            val busy = bucket.filter { it.gpuBusy != null && (it.gpuMhz ?: 0) > 0 }.takeIf { it.isNotEmpty() }
            val busyWindow = busy?.map { it.gpuBusy!!.toDouble() }?.average()
            val clockBusyWeightedWindow = busy?.map { it.gpuMhz!!.toDouble() }?.average()
            val wholeClock = bucket.mapNotNull { it.gpuMhz?.takeIf { v -> v > 0 } }
            val fps = busy?.map { it.fps.toDouble() }?.average()
            LoadWindow(
                gpuClockMhz = wholeClock.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
                gpuWorkPerFrame = gpuWorkPerFrame(busyWindow, clockBusyWeightedWindow, fps),
            )
        }
        // With 3 or more windows, the first is dropped from the median.
        val workVals = windows.drop(if (windows.size >= 3) 1 else 0).mapNotNull { it.gpuWorkPerFrame }
        val reason = fpsCeilingReason(fpsMedian, fpsP90, inp.fpsCap, inp.refreshHz, gpuP95, hotP95)
        val fpsP10 = percentile(gameplay.map { it.fps.toDouble() }, 0.10)
        return Load(
            gpuBusyP95 = gpuP95,
            hotThreadP95 = hotP95,
            fpsCeilingReason = reason,
            gpuWorkPerFrame = median(workVals),
            windows = if (windows.any { it.gpuWorkPerFrame != null || it.gpuClockMhz != null }) windows else emptyList(),
            fpsP10 = fpsP10,
            refreshHz = inp.refreshHz.takeIf { it > 0 },
        )
    }
}
