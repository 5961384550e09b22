package app.jalmetra.data

import androidx.annotation.StringRes

import app.jalmetra.R

import kotlinx.serialization.Serializable

/** How many community reviews gave a game one to five stars. */
@Serializable
data class CommunityRatingDistribution(
    val one: Int = 0,
    val two: Int = 0,
    val three: Int = 0,
    val four: Int = 0,
    val five: Int = 0,
) {
    val total: Int get() = one + two + three + four + five

    /** The mean of the stars given; 0 without reviews. */
    val average: Double
        get() = if (total == 0) 0.0 else (one + two * 2 + three * 3 + four * 4 + five * 5).toDouble() / total
}

/** The community's verdict on how well a game runs, best first ([sortPriority] 0). */
enum class CommunityCompatibilityVerdict(val sortPriority: Int, @StringRes val label: Int) {
    GREAT(0, R.string.compatibility_great),
    PLAYABLE(1, R.string.compatibility_playable),
    ISSUES(2, R.string.compatibility_issues),
    BROKEN(3, R.string.compatibility_broken),
}

/**
 * What the community says of a game: its [verdict] once the reviews are in ([verdictLoaded]);
 * a game without reviews has a summary that is not loaded.
 */
data class CommunityCompatibilitySummary(
    val verdictLoaded: Boolean,
    val verdict: CommunityCompatibilityVerdict?,
) {
    companion object {
        /** The verdict of [ratings]: by their mean, 4.5 stars and up great, under 2 broken. */
        fun of(ratings: CommunityRatingDistribution?): CommunityCompatibilitySummary {
            if (ratings == null || ratings.total == 0) return CommunityCompatibilitySummary(false, null)
            val average = ratings.average
            val verdict = when {
                average >= 4.5 -> CommunityCompatibilityVerdict.GREAT
                average >= 3.5 -> CommunityCompatibilityVerdict.PLAYABLE
                average >= 2.0 -> CommunityCompatibilityVerdict.ISSUES
                else -> CommunityCompatibilityVerdict.BROKEN
            }
            return CommunityCompatibilitySummary(true, verdict)
        }
    }
}
