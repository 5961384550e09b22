/*
 * Lists scaling filters with their id, label and whether the filter takes a sharpness value; only
 * SGSR carries a GamescopeFeature, which stays private to the enum.
 */
package app.jalmetra.display

import androidx.annotation.StringRes
import app.jalmetra.R

/**
 * Gamescope scaling-filter menu.
 */
enum class GamescopeScalingFilter(
    val id: String,
    @StringRes val labelRes: Int,
    private val feature: GamescopeFeature?,
    val usesSharpness: Boolean = false,
) {
    LINEAR("linear", R.string.gamescope_filter_linear, null),
    NEAREST("nearest", R.string.gamescope_filter_nearest, null),
    PIXEL("pixel", R.string.gamescope_filter_integer, null),
    FSR("fsr", R.string.gamescope_filter_fsr, null, usesSharpness = true),
    SGSR("sgsr", R.string.gamescope_filter_sgsr, GamescopeFeature.SGSR_FILTER, usesSharpness = true),
    NIS("nis", R.string.gamescope_filter_nis, null, usesSharpness = true);

    companion object {
        /**
         * Null, empty or unknown ids all give null; unlike GamescopeLook, no entry answers to the
         * empty id.
         */
        fun fromId(id: String?): GamescopeScalingFilter? = id?.takeIf { it.isNotEmpty() }?.let { v ->
            entries.find { it.id == v }
        }
    }
}
