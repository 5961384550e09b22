package app.jalmetra.theme

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.ranges.coerceIn

/**
 * WCAG contrast helpers for picking legible text colors on tile fills.
 */
object ThemeContrast {
    /** WCAG 2 relative luminance of an sRGB integer color. */
    fun luminance(argb: Int): Double {
        fun linearize(channel: Int): Double {
            val c = channel / 255.0
            // sRGB-to-linear conversion using WCAG's 0.03928 threshold.
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }

        // The alpha byte is ignored. The weights sum to 1, so the result lies in 0..1.
        return 0.2126 * linearize((argb shr 16) and 0xFF) +
            0.7152 * linearize((argb shr 8) and 0xFF) +
            0.0722 * linearize(argb and 0xFF)
    }

    /** WCAG 2 contrast ratio between two sRGB integer colors. */
    fun ratio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = max(la, lb)
        val lo = min(la, lb)
        // The ratio ranges from 1 (equal luminance) to 21, which is white on black: 1.05 / 0.05.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** Opaque white or opaque black, whichever clears more contrast on [rgb]. */
    fun blackOrWhite(rgb: Int): Int =
        if (ratio(-1, rgb) >= ratio(-0x1000000, rgb)) -1 else -0x1000000

    /**
     * First non-null [candidates] entry (tried in order) reaching [minRatio] against [rgb],
     * falling back to black or white.
     */
    fun onFill(rgb: Int, minRatio: Double, candidates: List<Int?>): Int =
        candidates.firstOrNull { it != null && ratio(it, rgb) >= minRatio } ?: blackOrWhite(rgb)

    /**
     * Composites [bg] using its alpha over [backdrop], returning an opaque color.
     */
    fun over(bg: Int, backdrop: Int): Int {
        val alpha = ((bg ushr 24) and 0xFF) / 255.0
        // Opaque colors are returned unchanged.
        if (alpha >= 1.0) return bg
        // Truncates toward zero. For example, 0x80 white over black gives 255 × 128/255 = 128.
        fun channel(shift: Int): Int =
            (((bg shr shift) and 0xFF) * alpha + ((backdrop shr shift) and 0xFF) * (1.0 - alpha))
                .toInt().coerceIn(0, 255)
        // The output alpha is forced to 0xFF, and the backdrop's alpha is ignored.
        return (channel(16) shl 16) or (0xFF shl 24) or (channel(8) shl 8) or channel(0)
    }
}
