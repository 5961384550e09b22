package app.jalmetra.theme

/** How well a store theme is known to work here, per [ThemeCompatTable]. */
enum class ThemeCompatStatus {
    VERIFIED,
    INCOMPATIBLE,
    UNVERIFIED,
}
