package app.jalmetra.powercontrol.metrics

import kotlin.math.abs

/**
 * Classifies a per-second performance sample into one [Bottleneck].
 *
 * Precedence (first match wins):
 *   1. [Bottleneck.CAPPED]
 *   2. If the GPU is saturated (gpuFrameMs >= frameMs * 0.8
 *      OR gpuPct >= 85) and, when the CPU is saturated too and only
 *      utilization flagged the GPU, gpuPct is at least the CPU load
 *        -> [Bottleneck.GPU_THERMAL] when thermal, else [Bottleneck.GPU]
 *   3. else if the CPU is saturated (coreMaxPct >= 85, or cpuTotalPct >= 90
 *      without a per-core value)
 *        -> [Bottleneck.CPU_THERMAL] when thermal, else [Bottleneck.CPU]
 *   4. else if thermal: (headroom >= 0.95 OR thermalStatus >= 3) -> [Bottleneck.THERMAL]
 *   5. else -> [Bottleneck.NONE]
 */
object BottleneckClassifier {

    private val DESIGN_CAPS = listOf(30f, 60f)

    fun classify(input: BottleneckInput): Bottleneck {
        // Zero, negative or non-finite frame times disable every frame-time comparison.
        val ftOk = input.frameMs > 0f && input.frameMs.isFinite()
        // The GPU frame time is only used when it is finite and non-negative.
        val gpuFt = input.gpuFrameMs?.takeIf { it.isFinite() && it >= 0f }

        if (isCapped(input, ftOk, gpuFt)) {
            return Bottleneck.CAPPED
        }

        // 2. GPU/CPU: prefer the per-frame GPU time when available; otherwise
        //    the GPU utilization decides.
        val frameBound = gpuFt != null && ftOk && gpuFt >= input.frameMs * 0.8f
        // At 16.7 ms per frame the GPU counts as saturated from 13.36 ms of GPU time.
        val gpuSat = frameBound || (input.gpuPct ?: 0f) >= 85f
        // Per-core max occupancy when available, aggregate otherwise.
        val cpuSat = input.coreMaxPct?.let { it >= 85f }
            ?: ((input.cpuTotalPct ?: 0f) >= 90f)

        val thermal = (input.headroom?.let { it >= 0.95f } ?: false) ||
            ((input.thermalStatus ?: 0) >= 3)

        val gpu = if (gpuSat) {
            // With the CPU saturated too and only utilization flagging the
            // GPU, the GPU is the cause only if its utilization is at least
            // the CPU load (the per-core max when available, not the
            // aggregate percent).
            if (!cpuSat || frameBound) {
                true
            } else {
                val gpuLoad = input.gpuPct ?: 0f
                // Ties go to the GPU; e.g. gpuPct 90 against coreMaxPct 95 falls through to the
                // CPU branches.
                gpuLoad >= (input.coreMaxPct ?: input.cpuTotalPct ?: 0f)
            }
        } else false
        // Order sets precedence: a GPU cause outranks a saturated CPU, and thermal alone comes
        // last.
        val bn = when {
            gpu && thermal -> Bottleneck.GPU_THERMAL
            gpu -> Bottleneck.GPU
            cpuSat && thermal -> Bottleneck.CPU_THERMAL
            cpuSat -> Bottleneck.CPU
            thermal -> Bottleneck.THERMAL
            else -> Bottleneck.NONE
        }
        return bn
    }

    /**
     * Lock at the configured cap or the vsync rate; when neither is set, the
     * design caps (30/60) are used. A lock only counts while CPU and GPU load
     * stay under 70%.
     */
    private fun isCapped(input: BottleneckInput, ftOk: Boolean, gpuFt: Float?): Boolean {
        // Zero, negative, NaN or infinite fps never counts as capped.
        if (!(input.fps > 0f && input.fps.isFinite())) return false
        val targets = buildList {
            if (input.fpsCap > 0) add(input.fpsCap.toFloat())
            if (input.vsyncHz > 0f && input.vsyncHz.isFinite()) add(input.vsyncHz)
            if (isEmpty()) addAll(DESIGN_CAPS)
        }
        // Within 1 fps of any target counts as locked, so 59.2 fps matches a 60 cap.
        val locked = targets.any { abs(input.fps - it) <= 1f }
        if (!locked) return false

        val coreMax = input.coreMaxPct ?: input.cpuTotalPct ?: 0f  // per-core max when available
        val lowLoad = coreMax < 70f && (input.gpuPct ?: 0f) < 70f

        // With a valid GPU frame time, the GPU must also be well below the frame time.
        val freeConfirm = if (gpuFt != null) {
            // At 16.7 ms per frame the GPU must stay under about 11.7 ms; a GPU time with an
            // unusable frame time never confirms.
            ftOk && gpuFt < input.frameMs * 0.7f
        } else true

        return lowLoad && freeConfirm
    }
}
