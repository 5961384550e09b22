package app.jalmetra.ui.enums

import androidx.annotation.StringRes

import app.jalmetra.R

/** How the library orders its games. */
enum class SortOption(@StringRes val label: Int) {
    /** Installed games first, each group by last play, newest first; never-played games last. */
    RECENTLY_PLAYED(R.string.library_sort_recently_played),

    /** By name. */
    ALPHABETICAL(R.string.library_sort_alphabetical),

    /** Installed games first, then by the community's verdict on how well a game runs. */
    COMPATIBILITY(R.string.library_sort_compatibility),
}
