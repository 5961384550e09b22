/*
 * Holds optional typography settings where null means "not set", so layers can be stacked with
 * overlay and the result checked with isEmpty. The companion snaps numeric weights to the 100..900
 * scale.
 */
package app.jalmetra.theme

import kotlin.ranges.coerceIn

data class ThemeTypography(
    val scale: Float? = null,
    val titleScale: Float? = null,
    val footerScale: Float? = null,
    val headingWeight: Int? = null,
    val selectedWeight: Int? = null,
    val letterSpacingEm: Float? = null,
    val headingUppercase: Boolean? = null,
    val tabUppercase: Boolean? = null,
    val footerUppercase: Boolean? = null,
    val allUppercase: Boolean? = null,
) {
    /**
     * Data-class equality compares every field against an all-null instance, so this is true only
     * when nothing is set.
     */
    val isEmpty: Boolean get() = this == ThemeTypography()

    /** Overlay [top] onto this; non-null fields win. */
    fun overlay(top: ThemeTypography): ThemeTypography = ThemeTypography(
        scale = top.scale ?: scale,
        titleScale = top.titleScale ?: titleScale,
        footerScale = top.footerScale ?: footerScale,
        headingWeight = top.headingWeight ?: headingWeight,
        selectedWeight = top.selectedWeight ?: selectedWeight,
        letterSpacingEm = top.letterSpacingEm ?: letterSpacingEm,
        headingUppercase = top.headingUppercase ?: headingUppercase,
        tabUppercase = top.tabUppercase ?: tabUppercase,
        footerUppercase = top.footerUppercase ?: footerUppercase,
        allUppercase = top.allUppercase ?: allUppercase,
    )

    companion object {
        /** Rounds to the nearest hundred, clamped to 100..900. */
        fun weight(i: Int): Int {
            // Integer division truncates, so 449 gives 400 and 450 gives 500, while 0 clamps up to
            // 100 and 1000 clamps down to 900.
            return ((i + 50) / 100 * 100).coerceIn(100, 900)
        }
    }
}
