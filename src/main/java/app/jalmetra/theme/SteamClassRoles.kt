/*
 * Classifies one Steam gamepad UI class name by scanning two regex tables, one for theme roles and
 * one for layout roles, and picking the highest-priority pattern that matches. Each table has its
 * own concurrent cache keyed by the exact name. A cache entry holds either a match object or the
 * shared NONE sentinel, so a name that matched nothing is also answered without a rescan.
 * isExtraInteresting folds the layout lookup and several module and keyword regexes into one
 * yes/no test. Pseudo-state suffixes, variable tokens and the heading regex are exposed as public
 * values.
 */
package app.jalmetra.theme

import java.util.concurrent.ConcurrentHashMap

/**
 * Maps Steam Deck UI class names to theme roles and layout roles. Results are
 * cached per class name, misses included.
 */
object SteamClassRoles {

    /**
     * Returns null when no pattern matches. Among matches, the highest priority wins, and on equal
     * priority the earlier table entry wins because the comparison is strict. Example:
     * "mainmenu_ItemLabel" matches the specific TEXT rule at 4 and the generic Label rule at 1, so
     * the result is TEXT at 4. "appdetails_SubTitle" matches both generic rules at priority 1, so
     * the TEXT rule, which comes first, wins over TEXT_MUTED.
     */
    fun roleOf(readable: String): RoleMatch? {
        val cached = cache[readable]
        // A null from the map means the name was never looked up. A stored NONE fails the cast, so
        // a cached miss comes back as null.
        if (cached != null) return cached as? RoleMatch

        var best: Pattern? = null
        for (p in PATTERNS) {
            // containsMatchIn searches anywhere in the name, but every table entry is anchored
            // with ^ and $, so each pattern effectively has to match the whole name.
            if (p.rx.containsMatchIn(readable) && (best == null || p.priority > best.priority)) best = p
        }
        // The match carries the winning role, its priority and the looked-up name. A miss stores
        // the sentinel instead, so it can be cached.
        val result = if (best != null) RoleMatch(best.role, best.priority, readable) else NONE
        // Two threads may scan the same new name at once. putIfAbsent keeps only the first stored
        // result, so every caller sees one shared instance, and the only cost of the race is a
        // repeated scan.
        val prev = cache.putIfAbsent(readable, result)
        // prev is non-null only when another thread stored its result first. Returning that value
        // keeps the answer consistent with what the cache holds.
        return (prev ?: result) as? RoleMatch
    }

    /**
     * Same algorithm as roleOf, run on LAYOUT_PATTERNS with its own cache, so one name can get
     * different answers from the two methods. Example: "appportrait_LibraryItemBox" is TILE at 4
     * here and CARD at 6 in roleOf.
     */
    fun layoutRoleOf(readable: String): LayoutMatch? {
        val cached = layoutCache[readable]
        if (cached != null) return cached as? LayoutMatch

        var best: LayoutPattern? = null
        for (p in LAYOUT_PATTERNS) {
            if (p.rx.containsMatchIn(readable) && (best == null || p.priority > best.priority)) best = p
        }
        val result = if (best != null) LayoutMatch(best.role, best.priority, readable) else NONE
        val prev = layoutCache.putIfAbsent(readable, result)
        return (prev ?: result) as? LayoutMatch
    }

    /**
     * True if any test passes, evaluated left to right with short-circuiting. The cheap suffix
     * check runs first. layoutRoleOf, which adds a layoutCache entry as a side effect, runs only
     * when the first two tests fail. Example: "searchbar_Input" fails the first four tests and
     * passes through the module prefix in SHAPE_MODULE_RE.
     */
    fun isExtraInteresting(readable: String): Boolean =
        readable.endsWith("_On") ||
            FOCUS_ANIMATION_RE.containsMatchIn(readable) ||
            layoutRoleOf(readable) != null ||
            BAR_MODULE_RE.containsMatchIn(readable) ||
            HEADING_RE.containsMatchIn(readable) ||
            SHAPE_MODULE_RE.containsMatchIn(readable)

    /**
     * Values are either a RoleMatch or NONE, hence the Any type. Nothing here removes entries, so
     * the map grows by one per distinct name looked up. Object properties are set in declaration
     * order on first access. A new initializer that calls roleOf or layoutRoleOf must therefore
     * sit below the caches, NONE and both tables.
     */
    private val cache = ConcurrentHashMap<String, Any>()
    /** Sentinel: a cached miss must be cheap and distinct from "unset". */
    private val NONE = Any()

    /**
     * A higher priority beats a lower one when several patterns match the same name.
     */
    private class Pattern(val rx: Regex, val role: SteamRole, val priority: Int)
    /**
     * Layout counterpart of Pattern, selected by the same priority rule.
     */
    private class LayoutPattern(val rx: Regex, val role: LayoutRole, val priority: Int)

    /** compile a Steam class pattern into [Pattern]. */
    private fun p(rx: String, role: SteamRole, priority: Int) = Pattern(Regex(rx), role, priority)
    /**
     * Compiles a layout pattern the way p compiles a theme pattern.
     */
    private fun lp(rx: String, role: LayoutRole, priority: Int) = LayoutPattern(Regex(rx), role, priority)

    /**
     * Priorities are compared only within this list. Example:
     * "basicgamecarousel_BasicGameCarouselItemMediaContainer" matches the optional group and
     * yields TILE at 6.
     */
    private val LAYOUT_PATTERNS: List<LayoutPattern> = listOf(
        lp(
            "^basicgamecarousel_BasicGameCarouselItem(MediaContainer)?$",
            LayoutRole.TILE,
            6,
        ),
        lp("^appportrait_LibraryItemBox$", LayoutRole.TILE, 4),
        lp("^appportrait_PortraitImage$", LayoutRole.TILE, 4),
        lp("^gamecapsule_GameCapsule$", LayoutRole.TILE, 4),
        lp("^libraryassetimage_(Container|GreyBackground)$", LayoutRole.TILE, 3),

        lp("^[a-z]+_GameIcon$", LayoutRole.ICON, 3),
        lp("^mainmenu_RunningAppIcon$", LayoutRole.ICON, 3),

        lp("^basicgamecarousel_BasicGameCarousel$", LayoutRole.HOME_ROW, 5),
        lp("^gamepadhomerecentgames_RecentGamesInnerContainer$", LayoutRole.HOME_ROW, 5),

        lp(
            "^appportrait_(PortraitMessage|Message|CarouselItemLabel|LibraryItemBoxTitle)$",
            LayoutRole.TITLE,
            4,
        ),
        lp("^basicgamecarousel_CarouselGameLabel$", LayoutRole.TITLE, 4),
        lp("^marquee_Content$", LayoutRole.TITLE, 3),
        lp("^basicgamecarousel_SubMessage$", LayoutRole.SUBTITLE, 4),

        lp(
            "^appportrait_(SteamDeckCompatIcon|LibraryItemIcons|UninstalledIcon|LibraryItemBoxSubscript|LibraryItemUpdateBadge)$",
            LayoutRole.BADGE,
            4,
        ),
        lp("^gamecapsule_(DeckCompat|InLibrary)$", LayoutRole.BADGE, 4),

        lp("^footer_BasicFooter$", LayoutRole.FOOTER, 5),
        lp("^footer_FooterLegend$", LayoutRole.FOOTER, 4),

        lp("^sharedappdetailsheader_(TopCapsule|HeaderBackgroundImage)$", LayoutRole.HERO, 5),

        lp(
            "^gamepadhomerecentgames_RecentGamesBackground(Image|Images|Container)?$",
            LayoutRole.HOME_HERO,
            5,
        ),
    )

    /**
     * Kept apart from cache so that a layout miss stored as NONE can never hide a theme match for
     * the same name.
     */
    private val layoutCache = ConcurrentHashMap<String, Any>()

    /** Pseudo-state suffixes. */
    val STATE_PSEUDO: List<String> = listOf(
        ":focus", ":hover", ":active", ":focus-within", ":focus-visible", ":checked",
    )

    /**
     * Entry order matters only between equal priorities. The last two generic suffix rules sit at
     * priority 1 as fallbacks for any module_Name ending in those words, so every specific entry
     * above outranks them.
     */
    private val PATTERNS: List<Pattern> = listOf(
        p("^gamepadui_BasicHome$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadui_OpaqueBackground$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadhome_TabbedContent$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadlibrary_GamepadLibrary$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadpage_GamepadPage$", SteamRole.PAGE_BACKGROUND, 5),
        p("^gamepadpage_DialogBackground$", SteamRole.PAGE_BACKGROUND, 5),
        p("^basicappdetailssectionstyler_AppDetailsRoot$", SteamRole.PAGE_BACKGROUND, 5),
        p("^downloads_DownloadsPage$", SteamRole.PAGE_BACKGROUND, 5),
        p("^librarysettings_LibrarySettings$", SteamRole.PAGE_BACKGROUND, 4),
        p("^contentmanagement_ContentManagement$", SteamRole.PAGE_BACKGROUND, 4),
        p("^gamepadtabbedpage_TabContents$", SteamRole.PAGE_BACKGROUND, 4),
        p("^gamepadpagedsettings_PagedSettingsDialog_ContentColumn$", SteamRole.PAGE_BACKGROUND, 4),
        p("^gamepadpagedsettings_PagedSettingsDialog$", SteamRole.PAGE_BACKGROUND, 3),
        p("^gamepadsearch_GamepadSearch$", SteamRole.PAGE_BACKGROUND, 4),

        p("^quickaccessmenu_QuickAccessMenu$", SteamRole.PANEL, 6),
        p("^quickaccessmenu_Menu$", SteamRole.PANEL, 6),
        p("^quickaccessmenu_ViewPlaceholder$", SteamRole.PANEL, 5),
        p("^quickaccessmenu_AllTabContents$", SteamRole.PANEL, 5),
        p("^mainmenu_Menu$", SteamRole.PANEL, 6),
        p("^gamepadpagedsettings_PagedSettingsDialog_PageListColumn$", SteamRole.PANEL, 5),
        p("^audio_VolumePopin$", SteamRole.PANEL, 4),
        p("^notificationcontent_(Short|Standard|Pinned)Template$", SteamRole.PANEL, 3),
        p("^shorttemplates_ShortTemplate$", SteamRole.PANEL, 3),

        p("^header_Header$", SteamRole.HEADER, 5),
        p("^gamepadtabbedpage_TabHeaderRowWrapper$", SteamRole.HEADER, 5),
        p("^quickaccessmenu_Title$", SteamRole.HEADER, 4),

        p("^footer_BasicFooter$", SteamRole.FOOTER, 5),
        p("^footer_.*Footer$", SteamRole.FOOTER, 4),

        p("^appportrait_LibraryItemBox$", SteamRole.CARD, 6),
        p("^gamecapsule_GameCapsule$", SteamRole.CARD, 5),
        p("^libraryassetimage_GreyBackground$", SteamRole.CARD, 3),
        p("^libraryassetimage_Container$", SteamRole.CARD, 3),
        p("^appactivityday_StoreGameCapsule$", SteamRole.CARD, 3),
        p("^allcollections_Collection$", SteamRole.CARD, 4),
        p("^gamepadpagedsettings_PagedSettingsDialog_PageListItem$", SteamRole.CARD, 4),
        p("^downloads_SectionItem$", SteamRole.CARD, 4),
        p("^achievementslist_AchievementListItemBase$", SteamRole.CARD, 3),
        p("^overlayguides_GuideListItemBase$", SteamRole.CARD, 3),
        p("^mandatoryupdate_NavigationMenuItem$", SteamRole.CARD, 2),

        p("^mainmenu_Item(Outer)?$", SteamRole.NAV_ITEM, 3),

        p("^quickaccessmenu_Tab$", SteamRole.CONTROL, 3),
        p("^gamepadtabbedpage_Tab$", SteamRole.CONTROL, 3),
        p("^gamepaddialog_Field$", SteamRole.CONTROL, 2),

        p("^gamepadcontextmenu_contextMenuContents$", SteamRole.MENU, 6),
        p("^basiccontextmenu_contextMenuContents$", SteamRole.MENU, 6),
        p("^gamepaddialog_GamepadDialogContent$", SteamRole.MENU, 5),
        p("^DialogContent$", SteamRole.MENU, 4),
        p("^steamdeckcompatfilter_CompatFilterDialog$", SteamRole.MENU, 4),
        p("^dropdown_DialogDropDownMenu$", SteamRole.MENU, 4),

        p("^gamepadcontextmenu_contextMenuItem$", SteamRole.MENU_ITEM, 4),
        p("^basiccontextmenu_contextMenuItem$", SteamRole.MENU_ITEM, 4),
        p("^contextMenuItem$", SteamRole.MENU_ITEM, 3),
        p("^gamepadcontextmenu_BasicContextMenuHeader$", SteamRole.MENU_ITEM, 4),
        p("^gamepadcontextmenu_ContextMenuSeparator$", SteamRole.MENU_ITEM, 5),

        p("^DialogButton$", SteamRole.BUTTON, 5),
        p("^gamepaddialog_Button$", SteamRole.BUTTON, 5),
        p("^downloads_Button$", SteamRole.BUTTON, 4),
        p("^appdetailsplaysection_MenuButton$", SteamRole.BUTTON, 4),
        p("^gamepaddropdown_DropDownControlButton$", SteamRole.BUTTON, 3),

        p("^Primary$", SteamRole.BUTTON_PRIMARY, 7),
        p("^appactionbutton_ButtonChild$", SteamRole.BUTTON_PRIMARY, 6),
        p("^appactionbutton_PlayButton$", SteamRole.BUTTON_PRIMARY, 6),
        p("^appactionbutton_Green$", SteamRole.BUTTON_PRIMARY, 6),
        p("^basicappdetailssectionstyler_AppActionButton$", SteamRole.BUTTON_PRIMARY, 5),
        p("^gamepadcontextmenu_(Positive|Emphasis)$", SteamRole.BUTTON_PRIMARY, 6),

        p("^gpfocus$", SteamRole.FOCUS, 8),
        p("^gpfocuswithin$", SteamRole.FOCUS_WITHIN, 1),
        p("^focusring_FocusRing$", SteamRole.FOCUS, 8),
        p("^gamepadcontextmenu_Focused$", SteamRole.FOCUS, 8),
        p("^basiccontextmenu_Focused$", SteamRole.FOCUS, 8),

        p("^gamepadcontextmenu_Selected$", SteamRole.FOCUS, 7),
        p("^quickaccessmenu_Selected$", SteamRole.FOCUS, 7),
        p("^gamepadtabbedpage_Selected$", SteamRole.FOCUS, 7),
        p("^gamepaddialog_HighlightOnFocus$", SteamRole.FOCUS, 6),
        p("^mandatoryupdate_FocusedColumn$", SteamRole.FOCUS, 6),
        p("^gamepadcontextmenu_active$", SteamRole.FOCUS, 6),

        p("^gamepaddialog_ToggleRail$", SteamRole.ACCENT, 6),
        p("^gamepaddialog_ToggleSwitch$", SteamRole.ACCENT_HANDLE, 6),
        p("^gamepadslider_SliderTrack$", SteamRole.ACCENT, 5),
        p("^gamepadslider_TickActive$", SteamRole.ACCENT, 6),
        p("^gamepadslider_SliderHandle$", SteamRole.ACCENT_HANDLE, 5),
        p("^progressbar_Percent$", SteamRole.ACCENT, 5),
        p("^header_HeaderDownloadProgressBar$", SteamRole.ACCENT, 5),
        p("^appdetailsplaysection_DetailsProgressBar$", SteamRole.ACCENT, 5),
        p("^appportrait_UninstalledProgressBar$", SteamRole.ACCENT, 5),
        p("^appdetailsachievementssection_AchievementProgress$", SteamRole.ACCENT, 4),
        p("^mainmenu_ActiveDot$", SteamRole.ACCENT, 5),
        p("^mainmenuapprunning_ActiveDot$", SteamRole.ACCENT, 5),

        p("^appportrait_AppPortraitBanner$", SteamRole.ACCENT, 3),

        p("^gamepaddialog_WithBottomSeparatorStandard$", SteamRole.DIVIDER, 5),
        p("^gamepaddialog_WithBottomSeparator$", SteamRole.DIVIDER, 5),
        p("^mediapage_DividerLine$", SteamRole.DIVIDER, 4),
        p("^basicgamecarousel_FeaturedSeparator$", SteamRole.DIVIDER, 4),

        p("^gamepaddialog_FieldLabel$", SteamRole.TEXT, 4),
        p("^dropdownlabel_DropDownLabelTitle$", SteamRole.TEXT, 4),
        p("^appactionbutton_ButtonText$", SteamRole.ON_PRIMARY_TEXT, 5),
        p("^gamepadpagedsettings_PageListItem_Title$", SteamRole.TEXT, 3),
        p("^mainmenu_ItemLabel$", SteamRole.TEXT, 4),
        p("^marquee_Content$", SteamRole.TEXT, 2),

        p("^gamepaddialog_FieldDescription$", SteamRole.TEXT_MUTED, 4),
        p("^dropdownlabel_DropDownLabel(Upper)?Description$", SteamRole.TEXT_MUTED, 4),
        p("^basicgamecarousel_SubMessage$", SteamRole.TEXT_MUTED, 3),

        p("^[a-z0-9]+_[A-Za-z_]*(Title|Label|Header|HeaderText|Headline|Name)$", SteamRole.TEXT, 1),
        p(
            "^[a-z0-9]+_[A-Za-z_]*(Description|Desc|SubTitle|Subtitle|SubHeader|Percent|Date|Status|Detail)$",
            SteamRole.TEXT_MUTED,
            1,
        ),
    )

    /** CSS variable tokens mapped to the theme roles they feed. */
    val STEAM_VAR_TOKENS: Map<String, List<String>> = mapOf(
        "--gpColor-Blue"             to listOf("primary", "focus"),
        "--gpColor-BlueHi"           to listOf("focus"),
        "--gpColor-ChalkyBlue"       to listOf("primary"),
        "--gpSystemDarkestGrey"      to listOf("background"),
        "--gpSystemDarkerGrey"       to listOf("surface"),
        "--gpSystemDarkGrey"         to listOf("surfaceVariant"),
        "--gpSystemLightestGrey"     to listOf("text"),
        "--gpSystemLighterGrey"      to listOf("textMuted"),
        "--gpSystemLightGrey"        to listOf("textMuted"),
        "--gpStoreDarkerGrey"        to listOf("background"),
        "--gpCorner-Medium"          to listOf("cornerRadius"),
        "--gpCorner-Large"           to listOf("cornerRadius"),
        "--gpGradient-LibraryBackground" to listOf("backgroundGradient"),
        "--gpBackground-DarkMedium"  to listOf("surface"),
    )

    /** Class names of section headings. */
    val HEADING_RE: Regex = Regex(
        "^(quickaccesscontrols_PanelSectionTitle|gamepadpagedsettings_PagedSettingsDialog_Title|" +
            "appdetailssectionheader_(LabelText|SectionHeader)|appgrid_AppGridSection(Label|Header)|" +
            "achievementslist_ListTitle|downloads_SectionTitle)\$",
    )

    /**
     * Anchored only at the start, so any class whose module prefix is one of these counts,
     * whatever follows the underscore.
     */
    private val SHAPE_MODULE_RE: Regex = Regex(
        "^(gamepadhome|gamepadhomerecentgames|basicgamecarousel|appgrid|gamepadlibrary|" +
            "allcollections|appportrait|libraryassetimage|gamepadtabbedpage|searchbar|gamepadui)_",
    )
    /**
     * Prefix-only like SHAPE_MODULE_RE: any header, footer or legend-item class passes.
     */
    private val BAR_MODULE_RE: Regex =
        Regex("^(header|footer|actionbuttonlegenditem)_")
    /**
     * Unanchored and case-insensitive, so a keyword inside a longer word also matches. Example:
     * "gpfocuswithin" and "gamepadcontextmenu_Focused" both contain "focus".
     */
    val FOCUS_ANIMATION_RE: Regex =
        Regex("(Outline|Focus|Glow|Blink|Border)", RegexOption.IGNORE_CASE)
}
