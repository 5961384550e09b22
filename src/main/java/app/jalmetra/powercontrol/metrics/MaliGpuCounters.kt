/*
 * Reads Mali GPU utilization through a native library and caches the outcome for callers. attach
 * stores the application context and clears per-session state. isAvailable decides once per
 * process, through the device gate, the crash guard, the library load and the native open, whether
 * counters can be used. sample then reads the native counters at most every 400 ms and turns the
 * raw array into a percentage through MaliUtilEstimator. close releases the native side. attach,
 * isAvailable, sample and close all lock the object.
 */
package app.jalmetra.powercontrol.metrics

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.caltania.core.GPUInformation
import java.io.File
import java.util.Locale
import timber.log.Timber

object MaliGpuCounters {
    @Volatile
    private var appContext: Context? = null
    /**
     * Stays null until loadLibrary has run, so System.loadLibrary is attempted at most once per
     * process.
     */
    private var libLoaded: Boolean? = null
    private var opened = false

    /**
     * Stays null until the first isAvailable call; attach and close never reset it, so the
     * availability decision is made only once.
     */
    @Volatile
    private var available: Boolean? = null
    private val estimator = MaliUtilEstimator()

    private var lastReading: GpuUsageReading? = null

    @Volatile
    var lastClockMhz: Float? = null
        private set

    @Volatile
    var backend: String? = null
        private set

    private var sampleCount = 0

    /**
     * Leaves available, opened and backend as they are, so calling attach after close lets sample
     * reopen the native side without repeating the gate checks.
     */
    fun attach(context: Context) = synchronized(this) {
        appContext = context.applicationContext
        estimator.reset()
        lastReading = null
        lastClockMhz = null
        nativeLastMs = 0
        sampleCount = 0
    }

    fun isAvailable(): Boolean = synchronized(this) {
        available?.let { return it }
        val ctx = appContext ?: return@synchronized false
        val renderer = runCatching { GPUInformation.getRenderer(ctx) }.getOrNull()
        val hardware = Build.HARDWARE
        // && short-circuits, so the crash guard is checked before the library loads, and
        // nativeOpen runs only if every earlier check passes.
        val ok = gateAllows(renderer, hardware, File("/dev/mali0").exists()) &&
            !crashGuardTripped(ctx) &&
            loadLibrary() && openNative()
        Timber.tag(TAG).i(
            "available=%s renderer=%s hardware=%s backend=%s",
            ok,
            renderer ?: "?",
            hardware,
            backend ?: "none",
        )
        available = ok
        ok
    }

    fun sample(): GpuUsageReading? = synchronized(this) {
        // After close, appContext is null, so this returns null even though available is still
        // cached as true.
        if (appContext == null || !isAvailable()) return null
        if (!opened && !openNative()) return null

        // Rate-limit native reads; reuse the previous reading in between.
        val now = SystemClock.elapsedRealtime()
        // For example, after a read at 1000 ms, a call at 1300 returns the cached reading and a
        // call at 1400 reads again; 0 means no read has happened yet.
        if (nativeLastMs != 0L && now - nativeLastMs < 400L) return lastReading
        nativeLastMs = now

        // nativeLastMs is already updated here, so after a null result or an exception the next
        // native attempt also waits 400 ms.
        val raw = runCatching { nativeSample() }
            .onFailure { Timber.tag(TAG).w(it, "nativeSample failed") }
            .getOrNull() ?: return lastReading

        val util = estimator.update(raw) ?: return lastReading
        // A non-finite or non-positive clock clears lastClockMhz instead of keeping the old value.
        val activeMhz = raw.getOrNull(1)
            ?.takeIf { it.isFinite() && it > 0f }
        lastClockMhz = activeMhz
        val reading = GpuUsageReading(util, "mali/counters")
        lastReading = reading

        // sampleCount only grows for accepted readings, so this logs the 1st, 21st, 41st and so
        // on; raw[2] is safe because the estimator required at least three values.
        if (sampleCount++ % 20 == 0) {
            Timber.tag(TAG).i(
                "util=%d%% clk=%s active=%.0fMHz peak=%.0fMHz backend=%s",
                util,
                lastClockMhz?.let { "%.0fMHz".format(Locale.US, it) } ?: "-",
                raw[2] / 1e6f,
                estimator.peakActiveMhz,
                backend ?: "?",
            )
        }
        reading
    }

    fun close() = synchronized(this) {
        if (opened) {
            runCatching { nativeClose() }
                .onFailure { Timber.tag(TAG).w(it, "nativeClose failed") }
            opened = false
        }
        appContext = null
        lastReading = null
        lastClockMhz = null
    }

    // A marker file is kept while nativeOpen runs so a crash inside it can be detected on next start.
    private fun openNative(): Boolean {
        val ctx = appContext
        val marker = ctx?.let { File(it.filesDir, OPENING_MARKER) }
        runCatching { marker?.createNewFile() }
        // An empty or "none" backend name becomes null; any exception counts as a failed open.
        opened = try {
            val ok = nativeOpen()
            val name = nativeBackend()
            backend = name.takeIf { it.isNotEmpty() && it != "none" }
            ok
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "nativeOpen failed")
            false
        }
        // The marker is removed only if nativeOpen returns or throws. If the process dies inside
        // it, the marker survives, and crashGuardTripped finds it on the next start.
        runCatching { marker?.delete() }
        return opened
    }

    private fun crashGuardTripped(context: Context): Boolean {
        val prefs = runCatching {
            context.getSharedPreferences(GUARD_PREFS, Context.MODE_PRIVATE)
        }.getOrNull()

        // Once set, this flag disables the counters on every later start.
        if (prefs?.getBoolean(GUARD_DISABLED, false) == true) {
            Timber.tag(TAG).i("disabled: an earlier nativeOpen crashed the process")
            return true
        }

        val marker = File(context.filesDir, OPENING_MARKER)
        if (marker.exists()) {
            Timber.tag(TAG).w(
                "previous nativeOpen did not return; disabling Mali counters on this device",
            )
            // commit writes synchronously, so the flag is stored before this returns.
            runCatching { prefs?.edit()?.putBoolean(GUARD_DISABLED, true)?.commit() }
            runCatching { marker.delete() }
            return true
        }
        return false
    }

    private fun loadLibrary(): Boolean {
        libLoaded?.let { return it }
        val ok = runCatching { System.loadLibrary("gncounters") }
            .onFailure { Timber.tag(TAG).w(it, "libgncounters unavailable") }
            .isSuccess
        libLoaded = ok
        return ok
    }

    @JvmStatic
    private external fun nativeOpen(): Boolean

    @JvmStatic
    private external fun nativeSample(): FloatArray?

    @JvmStatic
    private external fun nativeClose()

    @JvmStatic
    private external fun nativeBackend(): String

    private const val TAG = "GNCounters"
    private const val OPENING_MARKER = "gncounters.opening"
    private const val GUARD_PREFS = "gncounters"
    private const val GUARD_DISABLED = "disabled_after_crash"

    private var nativeLastMs = 0L

    /**
     * Other GPU vendor names are checked first. "Mali-G78" with the device node present passes,
     * and "Adreno 740" fails. A blank renderer passes only when the hardware name contains "mali".
     */
    internal fun gateAllows(renderer: String?, hardware: String?, devNodeExists: Boolean): Boolean {
        if (!devNodeExists) return false
        val r = renderer.orEmpty().lowercase(Locale.US)

        if (listOf("adreno", "powervr", "xclipse").any(r::contains)) return false
        if ("mali" in r || "immortalis" in r) return true
        if (r.isBlank() && hardware.orEmpty().lowercase(Locale.US).contains("mali")) return true
        return false
    }
}
