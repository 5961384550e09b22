package app.jalmetra.utils

import kotlin.math.roundToInt

/**
 * Bounded in-memory store of the session's polled [SessionSample]s.
 *
 * New samples go in at full resolution while the buffer has room. When it
 * fills, it thins itself in place — drops every other retained sample and
 * doubles the spacing — so memory stays flat for arbitrarily long sessions
 * while the whole run stays covered at an even density.
 *
 * Everything lives in flat primitive arrays (numeric fields encoded as
 * shorts, "no reading" marked by [ABSENT], plus separate arrays for the
 * timestamp and fps). Anything that needs the samples as objects
 * materialises them on demand via [toList].
 *
 * Thermal headroom is stored as centi-units (0.83 → 83).
 */
class SessionSampleBuffer(
    /** Number of CPU clusters stored per sample. */
    private val clusterCount: Int,
    private val capacity: Int = 3_600,
) {
    /** Count of [add] calls, retained or not — pairs with [keepEvery] to
     *  decide which calls are recorded at all. */
    private var index = 0L

    private val width = FIELD_COUNT + 3 * clusterCount
    /**
     * Each row holds 22 + 3·clusterCount shorts. With 3 clusters that is 31 × 3,600 = 111,600
     * shorts, about 223 KB, fixed up front.
     */
    private val data = ShortArray(width * capacity)
    private val times = IntArray(capacity)
    private val fps = FloatArray(capacity)

    /** Retained samples in insertion order. */
    var size = 0
        private set

    /** Current stride: one [add] call out of every [keepEvery] is
     *  retained. Doubles each time the buffer fills. */
    var keepEvery = 1
        private set

    /** Fold [s] in if the stride has it. */
    fun add(s: SessionSample) {
        if (index++ % keepEvery != 0L) return
        write(size++, s)
        // Compacting straight after the write keeps size below capacity between calls, so the next
        // write always has a free slot. For example, capacity 3,600 drops to 1,800 rows and
        // keepEvery goes from 1 to 2.
        if (size >= capacity) compact()
    }

    /** Retained samples in insertion order. */
    fun toList(): List<SessionSample> = (0 until size).map(::read)

    /** Halve the retained samples in place: keep every other one
     *  (indices 0, 2, 4, …) and double the stride, so later [add]s keep
     *  landing on the same grid. */
    private fun compact() {
        var w = 0
        for (r in 0 until size step 2) {
            if (r != w) {
                // w never exceeds r, so a row is only copied onto one that has already been moved
                // or dropped.
                System.arraycopy(data, r * width, data, w * width, width)
                times[w] = times[r]
                fps[w] = fps[r]
            }
            w++
        }
        size = w
        keepEvery *= 2
    }

    private fun write(i: Int, s: SessionSample) {
        val o = i * width
        times[i] = s.t
        fps[i] = s.fps
        data[o] = enc(s.frames)
        data[o + 1] = enc(s.stutterFrames)
        data[o + 2] = enc(s.refreshMultipleFrames)
        data[o + 3] = enc(s.gpuBusy)
        data[o + 4] = enc(s.gpuMhz)
        data[o + 5] = enc(s.gpuMaxMhz)
        data[o + 6] = enc(s.cpuTotal)
        data[o + 7] = enc(s.coreMax)
        data[o + 8] = enc(s.thermalStatus)
        // Headroom keeps two decimals. For example, 0.834 is stored as 83 and reads back as 0.83.
        data[o + 9] = enc(s.thermalHeadroom?.takeIf { !it.isNaN() }?.let { (it * 100f).roundToInt() })
        data[o + 10] = enc(s.cpuTempC)
        data[o + 11] = enc(s.skinTempC)
        data[o + 12] = enc(s.hotPct)
        data[o + 13] = enc(s.hotUserTicks)
        data[o + 14] = enc(s.hotSysTicks)
        data[o + 15] = enc(s.hotState?.code)
        data[o + 16] = enc(s.hotCore)
        data[o + 17] = enc(s.hotVolPerSec)
        data[o + 18] = enc(s.hotInvolPerSec)
        data[o + 19] = enc(s.wineserverPct)
        data[o + 20] = enc(s.availMb)
        // Booleans are packed as bits: lowMemory is 1, trimEvent is 2, capActive is 4.
        data[o + 21] = (
            (if (s.lowMemory) 1 else 0) or
                (if (s.trimEvent) 2 else 0) or
                (if (s.capActive) 4 else 0)
            ).toShort()
        for (c in 0 until clusterCount) {
            // A non-positive clock is stored as absent.
            data[o + OFF_CLUSTER + c] = enc(s.clusterCurMhz?.getOrNull(c)?.takeIf { it > 0 })
            data[o + OFF_CLUSTER + clusterCount + c] =
                enc(s.clusterMaxMhz?.getOrNull(c)?.takeIf { it > 0 })
            // A negative pct means "no reading" and is stored as absent.
            data[o + OFF_CLUSTER + 2 * clusterCount + c] =
                enc(s.clusterBusiestPct?.getOrNull(c)?.takeIf { it >= 0 })
        }
    }

    private fun read(i: Int): SessionSample {
        val o = i * width
        val flags = data[o + 21].toInt()
        // With no clusters, all three per-cluster arrays read back as null.
        val hasClusters = clusterCount > 0
        return SessionSample(
            t = times[i],
            fps = fps[i],
            frames = readField(o, 0) ?: 0,
            stutterFrames = readField(o, 1) ?: 0,
            refreshMultipleFrames = readField(o, 2) ?: 0,
            gpuBusy = readField(o, 3),
            gpuMhz = readField(o, 4),
            gpuMaxMhz = readField(o, 5),
            cpuTotal = readField(o, 6),
            coreMax = readField(o, 7),
            clusterCurMhz = if (hasClusters) IntArray(clusterCount) { readField(o, OFF_CLUSTER + it) ?: -1 } else null,
            clusterMaxMhz = if (hasClusters) IntArray(clusterCount) { readField(o, OFF_CLUSTER + clusterCount + it) ?: -1 } else null,
            clusterBusiestPct = if (hasClusters) {
                IntArray(clusterCount) { readField(o, OFF_CLUSTER + 2 * clusterCount + it) ?: -1 }
                // No real reading → null.
                    .takeIf { pcts -> pcts.any { it >= 0 } }
            } else null,
            thermalStatus = readField(o, 8),
            thermalHeadroom = readField(o, 9)?.let { it / 100f },
            cpuTempC = readField(o, 10),
            skinTempC = readField(o, 11),
            hotPct = readField(o, 12),
            hotUserTicks = readField(o, 13),
            hotSysTicks = readField(o, 14),
            hotState = readField(o, 15)?.toChar(),
            hotCore = readField(o, 16),
            hotVolPerSec = readField(o, 17),
            hotInvolPerSec = readField(o, 18),
            wineserverPct = readField(o, 19),
            availMb = readField(o, 20),
            lowMemory = flags and 1 != 0,
            trimEvent = flags and 2 != 0,
            capActive = flags and 4 != 0,
        )
    }

    private fun readField(o: Int, f: Int): Int? {
        val v = data[o + f]
        // ABSENT → null. Real values are clamped to [-32767, 32767], so they
        // never collide with ABSENT.
        return if (v == ABSENT) null else v.toInt()
    }

    /**
     * The clamp keeps Short.MIN_VALUE free for ABSENT. For example, 40000 is stored as 32767.
     */
    private fun enc(value: Int?): Short =
        value?.coerceIn(-32767, 32767)?.toShort() ?: ABSENT

    private companion object {
        const val ABSENT = Short.MIN_VALUE

        // Scalar field layout within each row.
        const val F_FLAGS = 21
        /**
         * This must equal OFF_CLUSTER. Otherwise the per-cluster sections overlap the scalar
         * fields or overrun the row width.
         */
        const val FIELD_COUNT = 22

        // Per-cluster arrays follow the scalars: current MHz, max MHz, then
        // busiest-core load %; each section [OFF_CLUSTER, OFF_CLUSTER + N).
        const val OFF_CLUSTER = F_FLAGS + 1
    }
}
