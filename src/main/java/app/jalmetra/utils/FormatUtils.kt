package app.jalmetra.utils

import java.util.Locale

/**
 * Text forms of numbers shown in the UI.
 */
object FormatUtils {
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /** [bytes] in steps of 1024 with one decimal, e.g. 1536 gives "1.5 KB". */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit])
    }
}
