package app.jalmetra.theme

/** The library box a Steam class lays out, as [SteamClassRoles.layoutRoleOf] reads it. */
enum class LayoutRole {
    TILE,
    ICON,
    HOME_ROW,
    TITLE,
    SUBTITLE,
    BADGE,
    FOOTER,
    HERO,
    HOME_HERO,
}
