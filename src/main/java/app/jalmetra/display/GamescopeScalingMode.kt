/*
 * Maps each scaling mode to a lookup id, a label and the integer sent to the helper, with AUTO as
 * the default.
 */
package app.jalmetra.display

import androidx.annotation.StringRes
import app.jalmetra.R

/**
 * Gamescope scaling-mode toggle. `value` is the integer passed to the
 * `gn-scaling-mode` helper.
 */
enum class GamescopeScalingMode(
    val id: String,
    val value: Int,
    @StringRes val labelRes: Int,
) {
    AUTO("auto", 0, R.string.gamescope_scaler_auto),
    INTEGER("integer", 1, R.string.gamescope_scaler_integer),
    FIT("fit", 2, R.string.gamescope_scaler_fit),
    /**
     * Values do not follow declaration order: STRETCH sends 4 and FILL sends 3, so the ordinal
     * cannot stand in for value.
     */
    STRETCH("stretch", 4, R.string.gamescope_scaler_stretch),
    FILL("fill", 3, R.string.gamescope_scaler_fill);

    companion object {
        val DEFAULT = AUTO
        /**
         * Null, empty or unknown ids give null; this lookup does not fall back to DEFAULT.
         */
        fun fromId(id: String?): GamescopeScalingMode? = id?.takeIf { it.isNotEmpty() }?.let { v ->
            entries.find { it.id == v }
        }
    }
}
