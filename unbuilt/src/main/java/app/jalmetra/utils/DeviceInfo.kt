package app.jalmetra.utils

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.StatFs
import android.view.Display

import app.jalmetra.powercontrol.metrics.PowerTelemetry

import com.posthog.PostHog
import com.caltania.core.GPUHelper
import com.caltania.core.GPUInformation

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import timber.log.Timber

/**
 * Registers hardware and GPU info as PostHog super-properties so they are attached
 * to every event without any code change at the call site.
 *
 * Privacy note: no IMEI, no Advertising ID, no logged-in username.
 */
object DeviceInfo {

    /**
     * The device keys that [exportProperties] carries over from [deviceProperties].
     * The remaining device keys (firmware identifiers, OS versions, kernel string,
     * CPU ABI, storage size, density) are only registered as super-properties.
     */
    private val EXPORT_DEVICE_KEYS = setOf(
        "soc_model",
        "soc_manufacturer",
        "cpu_cores",
        "ram_total_mb",
        "screen_width_px",
        "screen_height_px",
        "screen_refresh_hz",
    )

    private fun registerAll(props: Map<String, Any>) {
        // Each key is registered separately. If a register call throws, the keys before it stay
        // registered and the rest are dropped.
        for ((key, value) in props) PostHog.register(key, value)
    }

    fun registerSuperProperties(context: Context) {
        // Any failure is logged and swallowed, so a failing group of super-properties never stops
        // the other groups or the caller.
        try {
            registerAll(deviceProperties(context))
        } catch (e: Exception) {
            Timber.w(e, "DeviceInfo: device properties failed")
        }
    }

    fun registerGpuSuperProperties(context: Context) {
        try {
            registerAll(gpuProperties(context))
        } catch (e: Exception) {
            Timber.w(e, "DeviceInfo: gpu properties failed")
        }
    }

    fun registerPowerSuperProperties() {
        try {
            registerAll(PowerTelemetry.capabilityProperties())
        } catch (e: Exception) {
            Timber.w(e, "DeviceInfo: power properties failed")
        }
    }

    /**
     * Basic device and app info, the [EXPORT_DEVICE_KEYS] subset of the device
     * properties and the GPU properties. Failing parts are skipped.
     */
    fun exportProperties(context: Context): Map<String, Any> = buildMap {
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("android_version", Build.VERSION.RELEASE)
        put("app_version", "1.4.2")

        // A failure here drops every device key but still lets the GPU properties through. The
        // four basic keys above are always present.
        runCatching {
            putAll(deviceProperties(context).filterKeys { it in EXPORT_DEVICE_KEYS })
        }
        runCatching { putAll(gpuProperties(context)) }
    }

    // ─── System build properties (e.g. ro.product.first_api_level) ───────────────

    private fun systemProperty(key: String): String? {
        // SystemProperties is a hidden platform class reached by reflection. Any Throwable,
        // including a missing class or method, yields null, and so does a blank value.
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java)
            (get.invoke(null, key) as? String)?.takeIf(String::isNotBlank)
        } catch (e: Throwable) {
            null
        }
    }

    // ─── Hardware device properties ───────────────────────────────────────────────

    /**
     * Firmware, CPU, memory, storage and display properties of the device.
     */
    private fun deviceProperties(context: Context): Map<String, Any> {
        val map = mutableMapOf<String, Any>()

        map["modern_build"] = false

        // Firmware identifiers
        map["device_codename"] = Build.DEVICE
        map["board"] = Build.BOARD
        map["hardware"] = Build.HARDWARE
        map["build_fingerprint"] = Build.FINGERPRINT
        map["build_id"] = Build.ID
        map["build_incremental"] = Build.VERSION.INCREMENTAL
        // Security patch date and firmware build date
        map["security_patch"] = Build.VERSION.SECURITY_PATCH
        // Build.TIME is in epoch milliseconds. The date uses the device's default time zone, and
        // Locale.US keeps the digits ASCII.
        map["firmware_build_time"] = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(Build.TIME))
        // The API level the device shipped with, read from the system property
        systemProperty("ro.product.first_api_level")?.toIntOrNull()?.let { map["first_api_level"] = it }
        // Linux kernel version
        map["kernel_version"] = System.getProperty("os.version") ?: ""
        // Primary ABI
        map["cpu_abi"] = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        val cores = Runtime.getRuntime().availableProcessors()
        map["cpu_cores"] = cores
        HardwareUtils.getSOCName()?.let { map["soc_model"] = it }
        // Build.SOC_MANUFACTURER is API 31+.
        if (Build.VERSION.SDK_INT >= 31) {
            Build.SOC_MANUFACTURER
                ?.takeIf { it.isNotBlank() }
                ?.let { map["soc_manufacturer"] = it }
        }

        // Total physical RAM
        val mi = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getMemoryInfo(mi)
        // totalMem stays 0 when the activity service is unavailable, and the key is then omitted.
        // Integer division gives 8,589,934,592 bytes as 8192.
        if (mi.totalMem > 0) map["ram_total_mb"] = mi.totalMem / (1024 * 1024)

        // Total internal storage
        runCatching {
            // Whole GiB, rounded down: 250,000,000,000 bytes gives 232. Any failure omits the key.
            StatFs(context.dataDir.path).totalBytes / (1024L * 1024 * 1024)
        }.getOrNull()?.let { map["storage_total_gb"] = it }

        // Display — resolution and max supported refresh rate across all reported modes,
        // falling back to the current mode's rate when no modes are reported.
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)?.let { display ->
            val mode = display.mode
            map["screen_width_px"] = mode.physicalWidth
            map["screen_height_px"] = mode.physicalHeight
            // refreshRate is a float and toInt truncates, so 119.88 Hz is reported as 119.
            val maxModeRate = display.supportedModes.maxOfOrNull { it.refreshRate } ?: mode.refreshRate
            map["screen_refresh_hz"] = maxModeRate.toInt()

        }
        // This key is set even when the display service or default display is missing and the keys
        // above are absent.
        map["screen_density_dpi"] = context.resources.displayMetrics.densityDpi

        return map
    }

    // ─── GPU / Vulkan properties ──────────────────────────────────────────────────

    private fun gpuProperties(context: Context): Map<String, Any> {
        val map = mutableMapOf<String, Any>()

        // A null or blank GPU string leaves its key out, and a throwing vkGetApiVersion leaves out
        // vulkan_api_version. The patch is the low 12 bits of the packed version: 1.3.250 packs to
        // 4,206,842, and 4,206,842 and 0xFFF is 250.
        GPUInformation.getRenderer(context)?.takeIf { it.isNotBlank() }
            ?.let { map["gpu_name"] = it }
        GPUInformation.getVendor(context)?.takeIf { it.isNotBlank() }
            ?.let { map["gpu_vendor"] = it }
        GPUInformation.getVersion(context)?.takeIf { it.isNotBlank() }
            ?.let { map["gpu_driver_version"] = it }
        // Vulkan API version as major.minor.patch
        runCatching { GPUHelper.vkGetApiVersion() }.getOrNull()?.let { v ->
            map["vulkan_api_version"] =
                "${GPUHelper.vkVersionMajor(v)}.${GPUHelper.vkVersionMinor(v)}.${v and 0xFFF}"
        }

        return map
    }
}
