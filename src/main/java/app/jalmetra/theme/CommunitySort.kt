package app.jalmetra.theme

/** The order of a community gallery page: newest first or most downloaded first. */
enum class CommunitySort {
    NEW,
    POPULAR,
}
