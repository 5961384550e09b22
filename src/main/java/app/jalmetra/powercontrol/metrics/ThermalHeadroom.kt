package app.jalmetra.powercontrol.metrics

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Platform thermal headroom (API 30+) and thermal status, with a kernel thermal fallback for the
 * status while the platform doesn't report.
 */
internal object ThermalHeadroom {

    /** Last headroom recorded by [read]; a null read leaves it unchanged. */
    @Volatile var latest: Float? = null
        private set

    /** Source of [latestStatus]: `platform` or `kernel`. */
    @Volatile var latestSource: String? = null
        private set

    /** Last thermal status recorded by [status], or null when none yet. */
    @Volatile var latestStatus: Int? = null
        private set

    /**
     * Set once the platform reports a real value (a finite headroom or a positive status); until
     * then the kernel thermal status is used as a fallback.
     */
    @Volatile private var platformReports = false

    private val lock = Any()

    private val kernelListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    /** Forget all prior reports. */
    fun reset() {
        // The reset happens under the lock, so a concurrent read never sees a mix of old and
        // cleared values.
        synchronized(lock) {
            latest = null
            latestStatus = null
            latestSource = null
            lastResult = null
            lastCallMs = 0L
            platformReports = false
            lastNotifiedKernelStatus = null
        }
    }

    /**
     * Platform thermal headroom forecast 10 s ahead, or null below API 30 or when unavailable.
     * The platform is queried at most every 1100 ms; in between the cached value is returned.
     * With [recordLatest] a non-null result is published to [latest].
     */
    fun read(context: Context, recordLatest: Boolean = true): Float? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // query, cache and publish under the lock so concurrent callers see a consistent sample
        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            // lastCallMs is set before querying, so a failed or non-finite query also waits 1100
            // ms before a retry.
            if (lastCallMs == 0L || (now - lastCallMs) >= 1100L) {
                lastCallMs = now
                // If there is no PowerManager, the throttle timestamp is already updated.
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
                lastResult = runCatching { pm.getThermalHeadroom(10) }
                    .getOrNull()
                    ?.takeIf { it.isFinite() }
                // only a real (finite) headroom switches off the kernel fallback
                lastResult?.let { platformReports = true }
            }
            if (recordLatest) {
                // A null result never clears latest.
                lastResult?.let { latest = it }
            }
            return lastResult
        }
    }

    /**
     * Thermal status: the platform's (API 29+), or — while the platform hasn't reported — the
     * kernel thermal status combined with it. With [recordLatest] a non-null result is published
     * to [latestStatus] and [latestSource].
     */
    fun status(context: Context, recordLatest: Boolean): Int? {
        // pre-API 29 or an unusable platform status yields null
        val platform = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            runCatching { pm?.currentThermalStatus }.getOrNull()
                // only a positive status counts as a real platform report
                ?.also { if (it > 0) platformReports = true }
        } else null
        // Once the platform reports, the kernel source is never read again until reset.
        val kernel = if (platformReports) null else runCatching { KernelThermal.read() }.getOrNull()
        // For example, (1, 3, false) gives (3, "kernel") and (2, null, false) gives (2,
        // "platform").
        val (resolved, src) = combine(platform, kernel, platformReports)
        // notify kernel listeners regardless of recordLatest
        if (resolved != null && src == "kernel") notifyKernel(resolved)
        if (resolved != null && recordLatest) {
            latestStatus = resolved
            latestSource = src
        }
        return resolved
    }

    private var lastNotifiedKernelStatus: Int? = null

    fun addKernelStatusListener(listener: (Int) -> Unit) { kernelListeners += listener }
    fun removeKernelStatusListener(listener: (Int) -> Unit) { kernelListeners -= listener }

    private fun notifyKernel(status: Int) {
        // only notify when the kernel status changed since the last notification
        val changed = synchronized(lock) {
            if (lastNotifiedKernelStatus == status) {
                false
            } else {
                lastNotifiedKernelStatus = status
                true
            }
        }
        if (!changed) return
        // A throwing listener doesn't stop the remaining ones.
        for (cb in kernelListeners) runCatching { cb(status) }
    }

    /** Last headroom queried by [read]. */
    private var lastResult: Float? = null

    /** Returns (status, source): the kernel status (maxed with the platform's) when the platform
     *  doesn't report and a kernel status exists, else the platform status. */
    internal fun combine(platform: Int?, kernel: Int?, platformLive: Boolean): Pair<Int?, String?> = when {
        // While the platform is live, a null platform status yields (null, null) and the kernel is
        // ignored.
        platformLive || kernel == null -> platform to (if (platform != null) "platform" else null)
        else -> maxOf(platform ?: 0, kernel) to "kernel"
    }

    private var lastCallMs = 0L
}
