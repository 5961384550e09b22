package app.jalmetra.theme

/**
 * The part of Steam's interface a class styles, as [SteamClassRoles] reads it off the class name.
 * The translator turns a rule on a role into the theme colour that part stands for.
 */
enum class SteamRole {
    PAGE_BACKGROUND,
    PANEL,
    HEADER,
    FOOTER,
    CARD,
    NAV_ITEM,
    CONTROL,
    MENU,
    MENU_ITEM,
    BUTTON,
    BUTTON_PRIMARY,
    FOCUS,
    FOCUS_WITHIN,
    ACCENT,
    ACCENT_HANDLE,
    DIVIDER,
    TEXT,
    TEXT_MUTED,
    ON_PRIMARY_TEXT,
}
