package app.jalmetra.theme

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** An RGB colour with channels in `0..255` and an alpha in `0..1`. */
data class Rgba(val r: Double, val g: Double, val b: Double, val a: Double) {
    /** The same colour at full opacity. */
    fun opaque(): Rgba = copy(a = 1.0)

    fun toArgb(): Int {
        val alpha = (a.coerceIn(0.0, 1.0) * 255).roundToInt()
        return (alpha shl 24) or
            (clampChannel(r) shl 16) or
            (clampChannel(g) shl 8) or
            clampChannel(b)
    }

    /** `#rrggbb`, with the alpha appended only when it is not opaque. */
    fun toHex(): String {
        var hex = String.format(Locale.ROOT, "#%02x%02x%02x", clampChannel(r), clampChannel(g), clampChannel(b))
        // Alpha of 0.999 or more counts as opaque, since it would round to ff anyway; an alpha of
        // 0.5 appends "80" (127.5 rounds to 128).
        if (!(a >= 0.999)) hex += String.format(Locale.ROOT, "%02x", (a.coerceIn(0.0, 1.0) * 255).roundToInt())
        return hex
    }

    /** How far this is from grey, on the HSL scale: 0 for any grey, 1 for a pure
     * hue. The near-white and near-black ends return 0 rather than dividing by
     * almost nothing. */
    val saturation: Double
        get() {
            val red = r / 255
            val green = g / 255
            val blue = b / 255
            val maxC = max(red, max(green, blue))
            val minC = min(red, min(green, blue))
            val sum = maxC + minC
            val l = sum / 2
            if (maxC == minC) return 0.0
            return if (l > 0.08 && l < 0.92) {
                // Pure red gives maxC 1, minC 0 and l 0.5, so saturation is 1.
                if (l <= 0.5) (maxC - minC) / sum else (maxC - minC) / (2 - maxC - minC)
            } else 0.0
        }

    /** ITU-R BT.709 luminance in `0..1`. */
    val luminance: Double
        get() = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255

    companion object {
        /**
         * ushr keeps the alpha byte unsigned: 0x80FF0000 gives red 255, green 0, blue 0 and alpha
         * 128/255, about 0.5.
         */
        fun fromArgb(argb: Int) = Rgba(
            ((argb shr 16) and 0xff).toDouble(),
            ((argb shr 8) and 0xff).toDouble(),
            (argb and 0xff).toDouble(),
            ((argb ushr 24) and 0xff) / 255.0,
        )

        /**
         * Rounds before clamping, so 255.6 becomes 255 and -0.4 becomes 0.
         */
        private fun clampChannel(channel: Double): Int = channel.roundToInt().coerceIn(0, 255)
    }
}
