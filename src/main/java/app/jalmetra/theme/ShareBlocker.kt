package app.jalmetra.theme

/** Why a theme can't be shared to the community: it sets nothing, or its package is too big. */
enum class ShareBlocker {
    EMPTY,
    TOO_LARGE,
}
