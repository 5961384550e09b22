/*
 * Lists gamescope colour looks, each pairing a stored id with a label resource, and maps a stored
 * id back to an entry.
 */
package app.jalmetra.display

import androidx.annotation.StringRes
import app.jalmetra.R

enum class GamescopeLook(val id: String, @StringRes val labelRes: Int) {
    OFF("", R.string.gamescope_look_off),
    GRAYSCALE("grayscale", R.string.gamescope_look_grayscale),
    INVERT_COLORS("invertcolors", R.string.gamescope_look_invertcolors),
    INVERT_BRIGHTNESS("invertbrightness", R.string.gamescope_look_invertbrightness),
    CB_DEUT("cb_deut", R.string.gamescope_look_cb_deut),
    CB_PROT("cb_prot", R.string.gamescope_look_cb_prot),
    CB_TRIT("cb_trit", R.string.gamescope_look_cb_trit);

    /** LUT file name for this look. */
    val lutFileName: String get() = "${id}_g22.cube"

    companion object {
        /**
         * Null gives null, an empty id gives OFF, and an unknown id gives null rather than a
         * default.
         */
        fun fromId(id: String?): GamescopeLook? =
            if (id == null) null
            else if (id.isEmpty()) OFF
            else entries.firstOrNull { it.id == id }
    }
}
