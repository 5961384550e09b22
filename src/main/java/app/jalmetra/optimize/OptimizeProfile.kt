/*
 * Pairs each optimize profile with the lowercase id it is sent and received as, plus the title and
 * description string resources shown for it; fromWire turns a received id back into a profile.
 */
package app.jalmetra.optimize

import androidx.annotation.StringRes
import app.jalmetra.R

/**
 * Optimize profiles: the id used on the wire plus the title and description string resources.
 */
enum class OptimizeProfile(
    val wireId: String,
    @StringRes val title: Int,
    @StringRes val description: Int,
) {
    OFF(
        wireId = "off",
        title = R.string.optimize_profile_off,
        description = R.string.optimize_profile_off_description,
    ),
    BALANCED(
        wireId = "balanced",
        title = R.string.optimize_profile_balanced,
        description = R.string.optimize_profile_balanced_description,
    ),
    QUALITY(
        wireId = "quality",
        title = R.string.optimize_profile_quality,
        description = R.string.optimize_profile_quality_description,
    ),
    PERFORMANCE(
        wireId = "performance",
        title = R.string.optimize_profile_performance,
        description = R.string.optimize_profile_performance_description,
    ),
    POWER(
        wireId = "power",
        title = R.string.optimize_profile_power,
        description = R.string.optimize_profile_power_description,
    ),
    POTATO(
        wireId = "potato",
        title = R.string.optimize_profile_potato,
        description = R.string.optimize_profile_potato_description,
    ),
    /**
     * The semicolon closes the entry list and is required because the companion object follows it.
     */
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, unknown or differently cased ids such as
         * "Balanced" fall back to OFF.
         */
        fun fromWire(wire: String?): OptimizeProfile = values().firstOrNull { it.wireId == wire } ?: OFF
    }
}
