package app.jalmetra.theme

import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Orders entries whose lower-cased key is in [globalFonts] before the others.
 */
internal class TranslateCompareByDescending(
    private val globalFonts: HashSet<String>,
) : Comparator<MutableMap.MutableEntry<String, Any?>> {
    override fun compare(a: MutableMap.MutableEntry<String, Any?>?, b: MutableMap.MutableEntry<String, Any?>?): Int {
        // b and a are swapped so that true (key in the set) sorts before false. Matching ignores
        // case. A null entry throws.
        return compareValues(globalFonts.contains(b!!.key.lowercase(Locale.ROOT)), globalFonts.contains(a!!.key.lowercase(Locale.ROOT)))
    }
}
