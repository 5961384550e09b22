package app.jalmetra.api

import androidx.annotation.StringRes
import app.jalmetra.R

/** The orders the community configs can be listed in, with the word the service takes for each. */
enum class CommunityConfigSort(val wireId: String, @StringRes val label: Int) {
    TOP_RATED("rating", R.string.community_config_sort_rating),
    FASTEST("fps", R.string.community_config_sort_fps),
    NEWEST("newest", R.string.community_config_sort_newest),
}
