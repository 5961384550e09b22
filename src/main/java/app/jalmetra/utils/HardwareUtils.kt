package app.jalmetra.utils

import android.os.Build

/**
 * Device-hardware identifiers for crash reports.
 */
object HardwareUtils {
    /** Manufacturer + model, deduplicated when the model already leads with the maker. */
    val machineName: String
        get() {
            val maker = Build.MANUFACTURER
            val model = Build.MODEL
            // The check is case-sensitive: model "Google Pixel" from maker "Google" stays "Google
            // Pixel", but "google Pixel" gets the maker prepended.
            return if (model.startsWith(maker)) model else "$maker $model"
        }

    /** SoC model name; API 31+ only. */
    val SOCName: String?
        get() =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // An empty SOC_MODEL is reported as null, the same as below API 31.
                Build.SOC_MODEL.takeIf { it.isNotEmpty() }
            } else {
                null
            }
}
