package app.jalmetra.theme

object ThemeTranslator {

    private val TYPOGRAPHY_KEYS = listOf(
        "fontScale", "titleScale", "footerScale",
        "headingWeight", "selectedWeight", "letterSpacing", "headingCase", "tabCase",
        "footerCase", "textCase",
    )

    private val HERO_KEYS = listOf(
        "heroOpacity", "heroBlur", "heroSaturation", "heroOverlay", "heroFade",
    )

    private val MOTION_KEYS = listOf("fillSlide", "panelSlide", "underlineSlide")

    // Flat field key -> the nested group it is stored under.
    private val NESTED_FIELD_KEYS: Map<String, String> = buildMap {
        for (family in listOf("header", "footer")) {
            for (suffix in listOf("Color", "Fill", "Border", "Glow", "Blur", "Text", "Height")) {
                put(family + suffix, family)
            }
        }
        for (key in listOf("heading", "subtitle", "textGlow")) put(key, "textRoles")
        for (key in listOf(
            "toggleOn", "toggleOff", "thumbOn", "thumbOff", "sliderTrack", "sliderThumb",
            "buttonFill", "buttonFocusFill", "onButtonFocus", "buttonUnderline", "tabFill",
            "onTab",
        )) put(key, "controls")
        for (key in listOf(
            "focusRing", "focusRingColor", "focusFill", "focusText", "focusUnderline",
            "focusUnderlineH", "focusBlink",
        )) put(key, "focusStyle")
        for (key in listOf(
            "menuRadius", "menuFill", "menuOpacity", "menuBlur", "menuBorder", "menuGlow",
            "menuFocus", "onMenuFocus",
        )) put(key, "menuStyle")
        put("panelFill", "panelFill")
        for (key in TYPOGRAPHY_KEYS) put(key, "typography")
        for (key in HERO_KEYS) put(key, "hero")
        for (key in MOTION_KEYS) put(key, "motion")
    }

    private val COLOR_KEYS = listOf(
        "background", "surface", "surfaceVariant", "primary", "onPrimary",
        "text", "textMuted", "outline", "focus", "bar", "card", "button",
        "onButton", "toggle", "menu", "onMenu",
    )

    private val LAYOUT_KEYS = listOf(
        "cardScale", "libraryLayout", "titleAlign",
        "titleStroke", "heroScale", "cardTilt",
        "cardCornerRadius", "iconCornerRadius", "subtitleStroke",
        "shelfWideFirst", "footerGlyphInvert",
        "shelfRowAnchor", "shelfRowOffset", "shelfTitleOffset",
        "shelfHideTitle", "shelfHideSubtitle",
        "cardTiltAfter", "cardTurn", "cardTurnAfter", "cardTurnPerspective", "cardFocusedFlat",
    ) + SIMPLE_EXTRA_KEYS

    /**
     * Every entry is also a COLOR_KEYS entry.
     */
    private val COMPONENT_KEYS = setOf("card", "button", "toggle", "menu", "onMenu", "onButton")
    private val TEXT_ALTERNATIVES = listOf("text", "onMenu", "textMuted")
    private val MENU_MODULES = listOf("gamepadcontextmenu_", "basiccontextmenu_")

    // A bare element name, optionally followed by pseudo-classes.
    private val BARE_ELEMENT_RE = Regex("^[a-zA-Z][a-zA-Z0-9-]*(:[a-z-]+(\\([^()]*\\))?)*$")
    private val KEYFRAME_SHADOW_RE = Regex("(box-shadow|filter)\\s*:\\s*([^;}]+)", RegexOption.IGNORE_CASE)
    /**
     * The lookbehind skips prefixed names such as "-webkit-border". Longhands like "border-radius"
     * fail at the colon.
     */
    private val KEYFRAME_BORDER_RE = Regex(
        "(?<![-\\w])(border|border-width|outline|outline-width)\\s*:\\s*([^;}]+)",
        RegexOption.IGNORE_CASE,
    )
    private val HOVER_STATE_RE = Regex("(ShowAsHovered|Hovered|PortraitHover)$")
    private val DISABLED_RE = Regex("Disabled|\\[disabled]|:disabled")
    private val FOOTER_TEXT_RE = Regex("^(footer|actionbuttonlegenditem)_")

    private val TEXT_ROLES = setOf(SteamRole.TEXT, SteamRole.TEXT_MUTED)

    // Properties that affect the focus ring.
    private val RING_PROPS = setOf("border", "border-width", "outline", "outline-width")

    private val BLINK_RE = Regex("blink", RegexOption.IGNORE_CASE)

    // Steam class -> (typography key, Steam's font size in px for that class).
    private val STEAM_FONT_PX = mapOf(
        "gamepaddialog_FieldLabel" to ("fontScale" to 16.0),
        "gamepaddialog_FieldDescription" to ("fontScale" to 12.0),
        "dropdownlabel_DropDownLabelTitle" to ("fontScale" to 16.0),
        "DialogButton" to ("fontScale" to 16.0),
        "gamepaddialog_Button" to ("fontScale" to 16.0),
        "mainmenu_ItemLabel" to ("fontScale" to 18.0),
        "appportrait_Message" to ("titleScale" to 18.0),
        "actionbuttonlegenditem_ActionButtonLabel" to ("footerScale" to 12.0),
    )

    // Steam CSS typography properties.
    private val TYPE_PROPS = setOf(
        "font-size", "font-weight", "letter-spacing", "text-transform",
    )

    private val SELECTED_RE = Regex("_(Selected|Active)$")
    private val TAB_LABEL_RE = Regex("^(gamepadtabbedpage_Tab|gamepadtabbedpage_TabTitle|quickaccessmenu_Tab)$")

    /**
     * The lookarounds reject numbers inside identifiers or versions. "0.25s" yields ("0.25", "s")
     * and "200ms" yields ("200", "ms"), but "step2s" and "1.2.3s" do not match.
     */
    private val DURATION_RE = Regex("(?<![\\w.-])(\\d*\\.?\\d+)(ms|s)(?![\\w-])", RegexOption.IGNORE_CASE)
    // A keyframes block that moves the background is a slide.
    private val SLIDE_KEYFRAME_RE = Regex("background-position", RegexOption.IGNORE_CASE)

    // Selectors scoped to the home-shelf modules.
    private val HOME_SHELF_SCOPE = Regex("(^|[\\s.>+~])(basicgamecarousel_|gamepadhomerecentgames_|gamepadhome_RecentSection)")

    /**
     * The lookahead excludes longer names, so "appportrait_FeaturedCapsule" does not match here.
     */
    private val FEATURED_TILE_RE = Regex("(basicgamecarousel|appportrait)_Featured(?![A-Za-z])")

    private val HOME_MODULES = listOf("gamepadhome_", "gamepadhomerecentgames_", "basicgamecarousel_")
    private val GRID_MODULES = listOf("appgrid_", "gamepadlibrary_")
    private val GRID_VALUE_KEYS = listOf("gridColumns", "gridTileAspect", "uninstalledSaturation", "uninstalledOpacity")
    // Shelf text: the exact title classes.
    private val SHELF_TITLE_CLASSES = setOf(
        "basicgamecarousel_CarouselGameLabel", "basicgamecarousel_CarouselGameLabelWrapper",
    )
    private val FEATURED_CLASSES = setOf(
        "basicgamecarousel_Featured", "appportrait_FeaturedCapsule",
    )
    // Selector markers of a focus state.
    private val FOCUS_MARK_RE = Regex(":focus|gpfocus|\\[tabindex")
    /**
     * BigArtMode must be a whole class token, not a prefix of a longer name.
     */
    private val BIG_ART_RE = Regex("(^|[\\s.>+~])BigArtMode(?![\\w-])")

    private val COVER_CLASSES = setOf(
        "appportrait_Portrait", "appportrait_PortraitImage",
        "appportrait_FeaturedCapsule", "appportrait_Landscape", "appportrait_Capsule",
    )
    private val WIDE_COVER_CLASSES = setOf(
        "appportrait_FeaturedCapsule", "appportrait_Landscape",
    )
    private val COVER_IMAGE_CLASSES = setOf(
        "libraryassetimage_PortraitImage", "libraryassetimage_LandscapeImage",
        "libraryassetimage_Visibility", "libraryassetimage_Visible",
    )

    private val BARE_IMG_RE = Regex("^img(:[a-z-]+(\\([^()]*\\))?)*$")
    private val NTH_RE = Regex(":nth-child\\(([^)]*)\\)")
    // An+B expression of :nth-child.
    private val ANB_RE = Regex("^([+-]?\\d*)n([+-]\\d+)?$")
    private val FRAME_PROPS = setOf(
        "background-size", "background-position-y", "height", "top", "left", "width",
    )
    /**
     * "repeat(4, 1fr)" captures ("4", "1fr").
     */
    private val REPEAT_RE = Regex("repeat\\(\\s*(\\d+)\\s*,\\s*([^)]+)\\)")
    private val GRIDCELL_RE = Regex("\\[role=[\"']?gridcell[\"']?]")
    /**
     * Also matches the empty string, "div", "*" and "div.x".
     */
    private val ROW_ITEM_RE = Regex("^(div|\\*)?([.:\\[].*)?$")
    private val STRUCTURAL_RE = Regex(":(nth-child|nth-last-child|nth-of-type|nth-last-of-type|first-child|last-child|first-of-type|last-of-type)")

    // Layout key -> its dotted field path.
    private val LAYOUT_FIELD_KEYS = mapOf(
        "cardScale" to "layout.cardScale",
        "libraryLayout" to "layout.libraryLayout",
        "titleAlign" to "layout.titleAlign",
        "titleStroke" to "layout.titleStroke",
        "hideBadges" to "layout.hideBadges",
        "hideFooterHints" to "layout.hideFooterHints",
        "heroScale" to "layout.heroScale",
        "cardTilt" to "layout.cardTilt",
        "cardCornerRadius" to "layout.cardCornerRadius",
        "iconCornerRadius" to "layout.iconCornerRadius",
        "subtitleStroke" to "layout.subtitleStroke",
        "shelfWideFirst" to "layout.shelfWideFirst",
        "footerGlyphInvert" to "layout.footerGlyphInvert",
        "shelfRowAnchor" to "layout.shelfRowAnchor",
        "shelfRowOffset" to "layout.shelfRowOffset",
        "shelfTitleOffset" to "layout.shelfTitleOffset",
        "shelfHideTitle" to "layout.shelfHideTitle",
        "shelfHideSubtitle" to "layout.shelfHideSubtitle",
        "cardTiltAfter" to "layout.cardTiltAfter",
        "cardTurn" to "layout.cardTurn",
        "cardTurnAfter" to "layout.cardTurnAfter",
        "cardTurnPerspective" to "layout.cardTurnPerspective",
        "cardFocusedFlat" to "layout.cardFocusedFlat",
    ) + SIMPLE_EXTRA_KEYS.associateWith { "layout.$it" }

    /**
     * 8 inset keys, 4 for each frame prefix, plus the 5 reflection keys.
     */
    private val FRAME_PART_KEYS = listOf("tileFrame", "tileFrameWide").flatMap { prefix ->
        listOf("InsetLeft", "InsetTop", "InsetWidth", "InsetHeight").map { prefix + it }
    }.toSet() + setOf(
        "coverReflection", "coverReflectionFocused", "coverReflectionBlur",
        "coverReflectionFade", "coverReflectionGap",
    )

    // Allowed (min to max) range per numeric key.
    private val GN_NUMBER_RANGES = mapOf(
        "cardRestBrightness" to (0f to 2f),
        "cardRestSaturation" to (0f to 2f),
        "cardFocusedScale" to (0.5f to 2f),
        "cardFocusPop" to (0.5f to 2f),
        "cardFocusPopWide" to (0.5f to 2f),
        "gridTileAspect" to (0.25f to 4f),
        "uninstalledSaturation" to (0f to 1f),
        "uninstalledOpacity" to (0f to 1f),
        "heroImageScale" to (0.1f to 10f),
        "heroHeightFraction" to (0.05f to 1f),
    )

    /**
     * A getter rather than a stored value, because LAYOUT_KEYS and LAYOUT_FIELD_KEYS read it
     * during object initialization, before this line runs. A backing field would still be null
     * then and throw. Each read builds a new list.
     */
    private val SIMPLE_EXTRA_KEYS: List<String>
        get() = listOf(
            "cardRestBrightness", "cardRestSaturation", "cardFocusedScale",
            "gridColumns", "gridTileAspect", "uninstalledSaturation", "uninstalledOpacity", "hideTabCounts",
            "heroImage", "heroImageTile", "heroImageScale", "heroHeightFraction", "cardFocusPop",
            "cardFocusPopWide",
        )

    /**
     * Builds the tile frames: the per-position list for regular tiles (null when there is none)
     * and the single frame for wide tiles.
     */
    private fun frames(extras: Extras): Pair<List<ThemeTileFrame>?, ThemeTileFrame?> {
        // Only non-image frames whose image value is set and not "none" count as selectors. Image
        // frames are passed along to frameOf separately.
        val selectors = extras.frames.values.filter {
            !it.image && it.get("image").let { image -> image != null && image != "none" }
        }
        val images = extras.frames.values.filter { it.image }
        // Only the first wide selector is used; any later wide selectors are ignored.
        val wide = selectors.firstOrNull { it.wide }?.let { frameOf(images, extras, it) }
        val regular = selectors.filter { !it.wide }
        // Only a positive A makes a repeating pattern. A missing nth counts as 0, and forms like
        // "-n+3" or a bare "n" with A = 0 fall through to the single-frame path.
        val cycled = regular.filter { (it.nth?.first ?: 0) > 0 }
        val tiles = if (cycled.isEmpty()) {
            // With no cycle, the first regular selector without :nth-child gives a one-element
            // list. When there is none, tiles is null.
            regular.firstOrNull { it.nth == null }?.let { listOf(frameOf(images, extras, it)) }
        } else {
            // One frame per position of the cycle; :nth-child counts from 1, the first tile is skipped.
            (0 until cycled.first().nth!!.first).mapNotNull { index ->
                cycled.firstOrNull { anbMatches(it.nth!!, index + 2) }?.let { frameOf(images, extras, it) }
            }
        }
        // An empty list collapses to null, so callers see one "no frames" state.
        return (if (tiles != null && tiles.isNotEmpty()) tiles else null) to wide
    }
}
