package app.jalmetra.theme

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.EnumMap
import java.util.Locale
import kotlin.math.abs

/**
 * Translates Steam-style skin CSS into JalmeTra theme settings.
 *
 * CSS custom properties named `--gn-*` map directly onto theme fields through
 * [GN_VARIABLES]. Rules on Steam's classes are read through the roles of their classes:
 * colors, gradients, transforms and tile frame rects are read from the CSS values, and each
 * key is read on its own, so a value that does not parse leaves that field null rather than
 * failing the whole spec.
 */
object ThemeTranslator {

    /** Selectors that address the whole page. */
    private val GLOBAL_SELECTORS = setOf(":root", "html", "body", "*", ":root *", "body *", "html body")

    /** Font families that count as Steam's defaults rather than a theme's own font. */
    private val STEAM_DEFAULT_FONTS = setOf("motiva sans", "arial", "sans-serif", "helvetica", "inherit", "initial", "unset")

    // ---------- Regexes ----------

    /** Class selector `.name` (allows digits/leading underscore for Steam-style names). */
    private val CLASS_RE = Regex("""\.(-?[_a-zA-Z][_a-zA-Z0-9-]*)""")

    /** Attribute fallback `[class*="app_details"]` / `[class^=...]`. */
    private val ATTR_CLASS_RE = Regex("""\[\s*class\s*([*^$|~]?=)\s*["']?([^"'\]]+)["']?\s*]""")

    /** `:not(...)` including one nested paren level. */
    private val NOT_RE = Regex(""":not\((?:[^()]|\([^()]*\))*\)""")

    /** Any leftover `[...]` attribute selector. */
    private val BRACKET_RE = Regex("""\[[^\]]*]""")

    /** A single- or double-quoted string. */
    private val QUOTED_RE = Regex("""['"]([^'"]+)['"]""")

    /** Steam's hashed keyframe names: `module_Name_xxxxx`. */
    private val KEYFRAME_STEAM_RE = Regex("""^([a-z0-9]+)_([A-Za-z0-9]+)_[A-Za-z0-9]{5,6}$""")

    /** Class names ending in a toggle rail or slider track. */
    private val TOGGLE_TRACK_RE = Regex("""_(ToggleRail|SliderTrack)$""")

    /** Class names that look like a page-level container. */
    private val PAGE_LIKE_RE = Regex("""(Background|Page|Root|Body|Content|Container|Dialog)\b""")

    /** Properties that set a background. */
    private val BG_PROPS = setOf("background", "background-color", "background-image")

    /** Properties that draw lines, outlines or shadows. */
    private val LINE_PROPS = setOf(
        "border", "border-color", "outline", "outline-color", "box-shadow", "border-bottom",
        "border-top", "border-left", "border-right", "border-bottom-color", "filter",
    )

    // ---------- Emitter tables ----------

    /** Custom-property to typed-field mapping. */
    private val GN_VARIABLES: Map<String, String> = linkedMapOf(
        // base look
        "--gn-background" to "background",
        "--gn-surface" to "surface",
        "--gn-surface-variant" to "surfaceVariant",
        "--gn-primary" to "primary",
        "--gn-on-primary" to "onPrimary",
        "--gn-text" to "text",
        "--gn-text-muted" to "textMuted",
        "--gn-outline" to "outline",
        "--gn-focus" to "focus",
        "--gn-bar" to "bar",
        "--gn-corner-radius" to "cornerRadius",
        "--gn-font" to "font",
        // page backdrop
        "--gn-background-image" to "backgroundImage",
        "--gn-background-gradient" to "backgroundGradient",
        "--gn-panel-opacity" to "panelOpacity",
        "--gn-blur" to "blur",
        "--gn-card" to "card",
        "--gn-button" to "button",
        "--gn-on-button" to "onButton",
        "--gn-toggle" to "toggle",
        "--gn-menu" to "menu",
        "--gn-on-menu" to "onMenu",
        "--gn-accent-gradient" to "accentGradient",
        "--gn-focus-glow" to "focusGlow",
        // card + text flourishes
        "--gn-card-scale" to "cardScale",
        "--gn-library-layout" to "libraryLayout",
        "--gn-title-align" to "titleAlign",
        "--gn-title-stroke" to "titleStroke",
        "--gn-hide-badges" to "hideBadges",
        "--gn-hide-footer-hints" to "hideFooterHints",
        // home-view composition
        "--gn-hero-scale" to "heroScale",
        "--gn-card-tilt" to "cardTilt",
        "--gn-card-corner-radius" to "cardCornerRadius",
        "--gn-icon-corner-radius" to "iconCornerRadius",
        "--gn-subtitle-stroke" to "subtitleStroke",
        "--gn-shelf-wide-first" to "shelfWideFirst",
        "--gn-shelf-row-anchor" to "shelfRowAnchor",
        "--gn-shelf-row-offset" to "shelfRowOffset",
        "--gn-shelf-title-offset" to "shelfTitleOffset",
        "--gn-shelf-hide-title" to "shelfHideTitle",
        "--gn-shelf-hide-subtitle" to "shelfHideSubtitle",
        // focus-motion refinements
        "--gn-card-tilt-after" to "cardTiltAfter",
        "--gn-card-turn" to "cardTurn",
        "--gn-card-turn-after" to "cardTurnAfter",
        "--gn-card-turn-perspective" to "cardTurnPerspective",
        "--gn-card-focused-flat" to "cardFocusedFlat",
        "--gn-card-rest-brightness" to "cardRestBrightness",
        "--gn-card-rest-saturation" to "cardRestSaturation",
        "--gn-card-focused-scale" to "cardFocusedScale",
        "--gn-card-focus-pop" to "cardFocusPop",
        "--gn-card-focus-pop-wide" to "cardFocusPopWide",
        // cover frame art
        "--gn-tile-frame" to "tileFrame",
        "--gn-tile-frame-mask" to "tileFrameMask",
        "--gn-tile-frame-inset-left" to "tileFrameInsetLeft",
        "--gn-tile-frame-inset-top" to "tileFrameInsetTop",
        "--gn-tile-frame-inset-width" to "tileFrameInsetWidth",
        "--gn-tile-frame-inset-height" to "tileFrameInsetHeight",
        "--gn-tile-frame-wide" to "tileFrameWide",
        "--gn-tile-frame-wide-mask" to "tileFrameWideMask",
        "--gn-tile-frame-wide-inset-left" to "tileFrameWideInsetLeft",
        "--gn-tile-frame-wide-inset-top" to "tileFrameWideInsetTop",
        "--gn-tile-frame-wide-inset-width" to "tileFrameWideInsetWidth",
        "--gn-tile-frame-wide-inset-height" to "tileFrameWideInsetHeight",
        "--gn-cover-reflection" to "coverReflection",
        "--gn-cover-reflection-focused" to "coverReflectionFocused",
        "--gn-cover-reflection-blur" to "coverReflectionBlur",
        "--gn-cover-reflection-fade" to "coverReflectionFade",
        "--gn-cover-reflection-gap" to "coverReflectionGap",
        // grid page
        "--gn-grid-columns" to "gridColumns",
        "--gn-grid-tile-aspect" to "gridTileAspect",
        "--gn-uninstalled-saturation" to "uninstalledSaturation",
        "--gn-uninstalled-opacity" to "uninstalledOpacity",
        "--gn-hide-tab-counts" to "hideTabCounts",
        // hero image
        "--gn-hero-image" to "heroImage",
        "--gn-hero-image-tile" to "heroImageTile",
        "--gn-hero-image-scale" to "heroImageScale",
        "--gn-hero-height" to "heroHeightFraction",
        // header and footer bars
        "--gn-header" to "headerColor",
        "--gn-header-fill" to "headerFill",
        "--gn-header-border" to "headerBorder",
        "--gn-header-glow" to "headerGlow",
        "--gn-header-blur" to "headerBlur",
        "--gn-header-text" to "headerText",
        "--gn-header-height" to "headerHeight",
        "--gn-footer" to "footerColor",
        "--gn-footer-fill" to "footerFill",
        "--gn-footer-border" to "footerBorder",
        "--gn-footer-glow" to "footerGlow",
        "--gn-footer-blur" to "footerBlur",
        "--gn-footer-text" to "footerText",
        "--gn-footer-height" to "footerHeight",
        "--gn-footer-glyph-invert" to "footerGlyphInvert",
        // text
        "--gn-heading" to "heading",
        "--gn-subtitle" to "subtitle",
        "--gn-text-glow" to "textGlow",
        // toggles and sliders
        "--gn-toggle-on" to "toggleOn",
        "--gn-toggle-off" to "toggleOff",
        "--gn-thumb-on" to "thumbOn",
        "--gn-thumb-off" to "thumbOff",
        "--gn-slider-track" to "sliderTrack",
        "--gn-slider-thumb" to "sliderThumb",
        // buttons and tabs
        "--gn-button-fill" to "buttonFill",
        "--gn-button-focus" to "buttonFocusFill",
        "--gn-on-button-focus" to "onButtonFocus",
        "--gn-button-underline" to "buttonUnderline",
        "--gn-tab" to "tabFill",
        "--gn-on-tab" to "onTab",
        // focus
        "--gn-focus-ring" to "focusRing",
        "--gn-focus-ring-color" to "focusRingColor",
        "--gn-focus-fill" to "focusFill",
        "--gn-on-focus-fill" to "focusText",
        "--gn-focus-underline" to "focusUnderline",
        "--gn-focus-underline-height" to "focusUnderlineH",
        "--gn-focus-blink" to "focusBlink",
        // menus and panels
        "--gn-menu-radius" to "menuRadius",
        "--gn-menu-fill" to "menuFill",
        "--gn-menu-opacity" to "menuOpacity",
        "--gn-menu-blur" to "menuBlur",
        "--gn-menu-border" to "menuBorder",
        "--gn-menu-glow" to "menuGlow",
        "--gn-menu-focus" to "menuFocus",
        "--gn-on-menu-focus" to "onMenuFocus",
        "--gn-panel-fill" to "panelFill",
        // typography
        "--gn-text-size" to "fontScale",
        "--gn-title-size" to "titleScale",
        "--gn-footer-text-size" to "footerScale",
        "--gn-heading-weight" to "headingWeight",
        "--gn-selected-weight" to "selectedWeight",
        "--gn-letter-spacing" to "letterSpacing",
        "--gn-heading-case" to "headingCase",
        "--gn-tab-case" to "tabCase",
        "--gn-footer-case" to "footerCase",
        "--gn-text-case" to "textCase",
        // hero backdrop mood
        "--gn-hero-opacity" to "heroOpacity",
        "--gn-hero-blur" to "heroBlur",
        "--gn-hero-saturation" to "heroSaturation",
        "--gn-hero-overlay" to "heroOverlay",
        "--gn-hero-fade" to "heroFade",
        // motion
        "--gn-fill-slide" to "fillSlide",
        "--gn-panel-slide" to "panelSlide",
        "--gn-focus-underline-slide" to "underlineSlide",
    )

    /** Typography fields. */
    private val TYPOGRAPHY_KEYS = listOf(
        "fontScale", "titleScale", "footerScale", "headingWeight", "selectedWeight",
        "letterSpacing", "headingCase", "tabCase", "footerCase", "textCase",
    )

    /** Hero backdrop fields. */
    private val HERO_KEYS = listOf("heroOpacity", "heroBlur", "heroSaturation", "heroOverlay", "heroFade")

    /** Motion fields. */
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

    // Builds the tile frame for [sel]; frame selectors with a matching nth come before the generic ones.
    private fun frameOf(list: List<FrameSel>, extras: Extras, sel: FrameSel): ThemeTileFrame {
        val group = list.filter { it.wide == sel.wide && (it.nth == null || it.nth == sel.nth) }
            .sortedBy { if (it.nth == null) 1 else 0 }
        val mask = group.map { it.get("mask") }.firstOrNull { it != null && it != "none" } ?: sel.get("mask")?.takeIf { it != "none" }
        // Only a rule that sets all four of left, top, width and height supplies insets. Otherwise
        // the frame is the full 0, 0, 1, 1.
        val box = group.firstOrNull { r -> listOf("left", "top", "width", "height").all { r.get(it) != null } }
        val insets = box?.let { insetsOf(sel, it) }
        extras.emitted.addAll(sel.rids)
        group.forEach { extras.emitted.addAll(it.rids) }
        return ThemeTileFrame(
            image = sel.get("image")!!,
            mask = mask,
            insetLeft = insets?.get(0) ?: 0f,
            insetTop = insets?.get(1) ?: 0f,
            insetWidth = insets?.get(2) ?: 1f,
            insetHeight = insets?.get(3) ?: 1f,
        )
    }

    // "none" → false, invert(x) → x >= 0.5, anything else → null.
    private fun glyphInvert(s: String): Boolean? {
        val t = s.trim().lowercase()
        if (t == "none") return false
        CssValues.functions(s).firstOrNull { it.first == "invert" }?.second?.firstOrNull()
            ?.let { fraction(it)?.let { v -> return v >= 0.5 } }
        return null
    }

    /**
     * Reads a vertical reflection gradient → (alpha at the start, offset where
     * the alpha fades out), or null when the gradient is anything else.
     */
    private fun reflectionFade(g: ThemeGradient): Pair<Double, Double>? {
        if (g.radial != null) return null
        if ((g.angleDeg == 0f || g.angleDeg == 180f) && g.colors.isNotEmpty()) {
            val n = g.colors.size
            // Stops are spaced evenly when their count differs from the colors, so 3 colors give
            // 0, 0.5 and 1.
            val stops = if (g.stops.size == n) g.stops.map { it.toDouble() }
                        else List(n) { i -> if (n == 1) 0.0 else i.toDouble() / (n - 1) }
            val alpha = g.colors.indices
                .map { i -> (if (g.angleDeg == 0f) stops[i] else 1.0 - stops[i]) to ((g.colors[i].toInt() ushr 24) / 255.0) }
                .sortedWith(ReflectionFadeComparator())
            // The fade offset is the first stop past the start with alpha at or below 0.01. If no
            // stop qualifies, the fade runs to 1.0.
            val band = alpha.firstOrNull { it.second <= 0.01 && it.first > 0.0 }?.first ?: 1.0
            return alpha.first().second to band
        }
        return null
    }

    // ===== tile-style declarations (card*, basicgamecarousel*) =====

    private fun tiltDecl(m: LayoutMatch, classPart: String, value: String, strict: Boolean, r: Rule, c: Cands, sc: SteamClassMap) {
        val slot = tileSlot(classPart, sc) ?: return
        // A strict selector adds 0.5 so it beats a non-strict one of the same priority.
        val prio = m.priority + if (strict) 0.5 else 0.0
        val fns = CssValues.functions(value)
        if (slot == TileSlot.FOCUSED) {
            // A focus mark that only appears inside :not(...) must not count, so those groups are
            // removed before the check.
            val sometimes = NOT_RE.replace(classPart, "")
            if (!FOCUS_MARK_RE.containsMatchIn(sometimes)) return
            // A focused transform without skew/rotate keeps the tile flat.
            if (fns.none { it.first.startsWith("skew") || it.first.startsWith("rotate") }) {
                tiltDeclAdd(c, prio, r, classPart, strict, "cardFocusedFlat", "1")
            }
            if (m.readable == "appportrait_LibraryItemBox") {
                // Wide focus grow only when the focused tile is the landscape one.
                val last = splitCompounds(sometimes).lastOrNull()
                val key = if (last != null && compoundClasses(last).first.any { sc.readable(it).first == "appportrait_Landscape" }) "cardFocusPopWide" else "cardFocusPop"
                // Focus grow, clamped to [0.5, 2.0].
                tiltDeclAdd(c, prio, r, classPart, strict, key, "%.4f".format(Locale.ROOT, focusPop(value).coerceIn(0.5, 2.0)))
            } else {
                focusedScale(value)?.let { tiltDeclAdd(c, prio, r, classPart, strict, "cardFocusedScale", it) }
            }
            return
        }
        val after = slot == TileSlot.AFTER
        val carousel = m.readable.startsWith("basicgamecarousel_") || HOME_SHELF_SCOPE.containsMatchIn(classPart)
        val tilt = fns.firstOrNull { it.first in setOf("rotate", "rotatez", "skew", "skewx") }?.second?.let(::angleArg)
        // Tilts of 0.001° or less are ignored. Others are clamped to ±15°.
        if (tilt != null && abs(tilt) > 0.001) {
            tiltDeclAdd(c, prio, r, classPart, strict, if (after) "cardTiltAfter" else "cardTilt", fmt(tilt.coerceIn(-15.0, 15.0)))
            if (carousel) tiltDeclAdd(c, prio, r, classPart, strict, "libraryLayout", "row")
        }
        // A rotateY turn only applies with a positive perspective length.
        val turnPerspective = fns.firstOrNull { it.first == "perspective" }?.second?.firstOrNull()?.let { CssValues.lengthDp(it) }
        val turn = fns.firstOrNull { it.first == "rotatey" }?.second?.let(::angleArg)
        if (turn != null && abs(turn) > 0.001 && turnPerspective != null && turnPerspective > 0f) {
            tiltDeclAdd(c, prio, r, classPart, strict, if (after) "cardTurnAfter" else "cardTurn", fmt(turn.coerceIn(-80.0, 80.0)))
            tiltDeclAdd(c, prio, r, classPart, strict, "cardTurnPerspective", fmt(turnPerspective.toDouble()))
            if (carousel) tiltDeclAdd(c, prio, r, classPart, strict, "libraryLayout", "row")
        }
    }

    /**
     * Records one declaration of a cover frame (or of the image inside a cover) into [extras]' frames,
     * keyed by the normalised selector. Selectors that style neither a cover nor a cover image are ignored.
     */
    private fun frameDecl(
        classes: Set<String>,
        selector: String,
        property: String,
        value: String,
        important: Boolean,
        rule: Rule,
        sheet: SourceSheet,
        extras: Extras,
        map: SteamClassMap,
    ) {
        // Negated groups are stripped first so classes inside `:not(...)` never mark a cover; the
        // pattern allows one level of nested parentheses.
        val parts = selectorParts(NOT_RE.replace(selector, ""))
        if (parts.isEmpty()) return
        val ancestors = parts.dropLast(1)
        val isCover = classes.any { it in COVER_CLASSES }
        // An image either carries a cover-image class itself, or is a bare `img` whose parent does.
        val isImage = !isCover && (
            classes.any { it in COVER_IMAGE_CLASSES } ||
                (
                    classes.isEmpty() &&
                        BARE_IMG_RE.matches(parts.last().second) &&
                        ancestors.lastOrNull()?.let { parent ->
                            classesOf(map, parent.second).any { it in COVER_IMAGE_CLASSES }
                        } == true
                    )
            )
        if (!isCover && !isImage) return
        val frameClasses = if (isCover) classes else ancestors.flatMap { classesOf(map, it.second) }.toSet()
        if (frameClasses.none { it in COVER_CLASSES }) return

        // The first `:nth-*` selector among the ancestors restricts the frame to matching positions.
        val nth = ancestors.firstNotNullOfOrNull { NTH_RE.find(it.second) }?.let { anb(it.groupValues[1]) }
        // The F|/I| prefix keeps a cover rule and an image rule with the same selector apart, and
        // collapsing whitespace lets differently spaced copies of one selector share an entry.
        val key = (if (isCover) "F|" else "I|") + Regex("\\s+").replace(selector, " ").trim()
        val sel = extras.frames.getOrPut(key) {
            // Only the first declaration for a key creates the entry, so later ones never change
            // these flags.
            FrameSel(frameClasses.any { it in WIDE_COVER_CLASSES }, !isCover, nth)
        }
        when (property) {
            "background", "background-image" -> {
                // Only covers take a background image; on an image the declaration is dropped.
                if (!isCover) return
                sel.put("image", lastUrl(value)?.let { sheet.resolveUrl(it) } ?: "none", important)
            }
            "-webkit-mask-image", "mask-image" -> {
                sel.put("mask", lastUrl(value)?.let { sheet.resolveUrl(it) } ?: "none", important)
            }
            else -> {
                if (property !in FRAME_PROPS) return
                // Root locale keeps lowercasing independent of the device language.
                sel.put(property, value.lowercase(Locale.ROOT), important)
            }
        }
        // The rule id is recorded only when a value was stored.
        sel.rids.add(rule.id)
    }

    /** Split a selector into compounds at top-level combinators (' ', '>', '+',
     *  '~'), ignoring ones nested in parens/brackets. */
    fun splitCompounds(sel: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quote: Char? = null
        for (c in sel.trim()) {
            when {
                // Inside a quoted string every character is kept as is, so spaces, combinators and
                // brackets in an attribute value neither split the compound nor change the depth.
                quote != null -> { cur.append(c); if (c == quote) quote = null }
                c == '"' || c == '\'' -> { quote = c; cur.append(c) }
                c == '(' || c == '[' -> { depth++; cur.append(c) }
                c == ')' || c == ']' -> { depth--; cur.append(c) }
                // Combinator and whitespace characters are dropped, and runs of them yield no
                // empty compound, so "a  > .b" gives ["a", ".b"].
                depth == 0 && (c == ' ' || c == '>' || c == '+' || c == '~' || c == '\t' || c == '\n') -> {
                    if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
                }
                else -> cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** Class tokens referenced in a compound, ignoring any inside :not(...).
     *  The first list holds `.class` tokens outside bracketed attribute
     *  selectors, the second the values of `[class...=...]` selectors. */
    fun compoundClasses(compound: String): Pair<List<String>, List<String>> {
        val withoutNot = NOT_RE.replace(compound, "")
        // Bracketed attribute selectors are removed before the class scan so that a dot inside a
        // value, as in [href$=".png"], is not read as a class.
        val neg = BRACKET_RE.replace(withoutNot, "")
        val cls = CLASS_RE.findAll(neg).map { it.groupValues[1] }.toList()
        // Only the value is kept and the operator is ignored, so [class^="foo"] reports "foo" as
        // if it were a full class name.
        val attr = ATTR_CLASS_RE.findAll(withoutNot).map { it.groupValues[2] }.toList()
        return cls to attr
    }

    /** True if any class named in the sheets' selectors is an opaque hash with
     *  no known translation. */
    fun namesUnknownClasses(sheets: List<CssSheet>, cm: SteamClassMap): Boolean {
        for (sheet in sheets) for (rule in sheet.rules) for (sel in rule.selectors) {
            val (pos, attr) = compoundClasses(sel)
            // This stops at the first opaque unmapped class; sheets with no selectors give false.
            if ((pos + attr).any { cm.readable(it).second == SteamClassMap.How.OPAQUE_UNMAPPED }) return true
        }
        return false
    }

    private fun subjectInfo(sel: String, cm: SteamClassMap): SubjectInfo? {
        val compounds = splitCompounds(sel)
        // An empty or whitespace-only selector has no subject compound and yields null.
        val compound = compounds.lastOrNull() ?: return null
        val (pos, attr) = compoundClasses(compound)
        val mapped = (pos + attr).map { cm.readable(it) }
        // Focus roles are kept apart from the roles used for the visual pick.
        val roles = mapped.mapNotNull { SteamClassRoles.roleOf(it.first) }
        val visual = roles.filter { it.role != SteamRole.FOCUS && it.role != SteamRole.FOCUS_WITHIN }
        val focus = roles.filter { it.role == SteamRole.FOCUS } // fallback when nothing else matched

        // An ancestor compound with a state pseudo-class or a focus role makes
        // the rule stateful; any compound with a state pseudo-class, a hover-like
        // class or a focus role marks the selector as pseudo-driven.
        var stateful = false
        var hasPseudo = false
        var menuContext = false
        for ((index, comp) in compounds.withIndex()) {
            val (c, a) = compoundClasses(comp)
            val names = (c + a).map { cm.readable(it).first }
            val withoutNot = NOT_RE.replace(comp, "")
            val compState = SteamClassRoles.STATE_PSEUDO.any { it in withoutNot }
            val roles = names.mapNotNull { SteamClassRoles.roleOf(it)?.role }
            if (compState || names.any { HOVER_STATE_RE.containsMatchIn(it) } ||
                roles.any { it == SteamRole.FOCUS || it == SteamRole.FOCUS_WITHIN }) hasPseudo = true
            if (roles.any { it == SteamRole.MENU || it == SteamRole.MENU_ITEM } ||
                names.any { n -> MENU_MODULES.any { n.startsWith(it) } }) menuContext = true
            // Only ancestor compounds count here; the subject compound's own state pseudo-class is
            // checked just below.
            if (index < compounds.size - 1 && (compState || roles.any { it == SteamRole.FOCUS })) stateful = true
        }
        val last = NOT_RE.replace(compound, "")
        if (SteamClassRoles.STATE_PSEUDO.any { it in last }) stateful = true

        // A focus role decides the primary role only when no visual role exists.
        val primary = visual.maxByOrNull { it.priority } ?: focus.maxByOrNull { it.priority }
        // Any `.class` in the selector whose readable name ends in `_On`.
        val onClassTrigger = compounds.any { comp ->
            compoundClasses(comp).first.any { cm.readable(it).first.endsWith("_On") }
        }
        val pseudoElement = listOf("::before", "::after", ":before", ":after").any { it in compound }
        // This holds when the subject carries only a focus role and at least one mapped class has
        // no role at all.
        val childSel = visual.isEmpty() && focus.isNotEmpty() && mapped.size > roles.size
        val layoutRole = mapped.mapNotNull { SteamClassRoles.layoutRoleOf(it.first) }.maxByOrNull { it.priority }
        // A bare element or `*` without classes takes its layout role from the
        // compound right before it.
        val bare = compound.replace("::before", "").replace("::after", "")
        val star = bare == "*"
        val layoutViaAncestor =
            if (layoutRole == null && mapped.isEmpty() && compounds.size > 1 &&
                (star || BARE_ELEMENT_RE.matches(bare))
            ) {
                val (ap, aa) = compoundClasses(compounds[compounds.size - 2])
                val ancestorRoles = (ap + aa).mapNotNull { SteamClassRoles.layoutRoleOf(cm.readable(it).first) }
                // `*` only takes the home hero; a bare element takes any of these boxes.
                val want =
                    if (star) setOf(LayoutRole.HOME_HERO)
                    else setOf(LayoutRole.TILE, LayoutRole.ICON, LayoutRole.HERO, LayoutRole.HOME_HERO)
                // This is null when the ancestor has no layout role in the wanted set.
                ancestorRoles.filter { it.role in want }.maxByOrNull { it.priority }
            } else {
                layoutRole
            }
        // The carousel capsule's background glow is not treated as the tile.
        val layoutAdj =
            if (layoutViaAncestor?.role == LayoutRole.TILE &&
                mapped.any { it.first == "basicgamecarousel_CarouselCapsuleBackgroundGlow" }
            ) null else layoutViaAncestor
        // A tile under an ancestor with a `header_` or `GameIcon` class is an icon.
        val layoutFinal = if (layoutAdj?.role == LayoutRole.TILE) {
            // Only ancestors are checked, never the subject compound itself.
            val underHeader = compounds.dropLast(1).any { ancestor ->
                val (ap, aa) = compoundClasses(ancestor)
                (ap + aa).map { cm.readable(it).first }
                    .any { it.startsWith("header_") || it.contains("GameIcon") }
            }
            if (underHeader) {
                LayoutMatch(
                    role = LayoutRole.ICON,
                    priority = layoutAdj.priority,
                    readable = layoutAdj.readable,
                )
            } else {
                layoutAdj
            }
        } else {
            layoutAdj
        }
        // A :disabled-like pseudo-class anywhere outside :not(...).
        val hasDisabled = DISABLED_RE.containsMatchIn(NOT_RE.replace(sel, ""))
        return SubjectInfo(
            mapped, primary, focus.isNotEmpty() || stateful, pseudoElement, childSel,
            onClassTrigger, menuContext, layoutFinal, hasPseudo, hasDisabled,
        )
    }

    /**
     * Split a CSS background/background-color value into the primitive it
     * paints and its leading color. For gradients the last top-level layer,
     * when it parses as a color, comes first in the color list.
     */
    private fun bgParts(v: String): Pair<Bg, Rgba?> {
        val s = v.trim()
        val low = s.lowercase()
        if (low in setOf("none", "unset", "initial", "inherit", "transparent", "revert", "0")) {
            // "initial", "inherit", "revert" and "0" paint nothing but report no leading color,
            // unlike "transparent", "none" and "unset".
            val leading = if (low in setOf("transparent", "none", "unset")) Rgba(0.0, 0.0, 0.0, 0.0) else null
            return Bg.None to leading
        }
        // A url is checked before a gradient, so a layered url-plus-gradient value counts as an
        // image.
        if ("url(" in low) return Bg.Image(lastUrl(s)) to null
        if ("gradient(" in low) {
            val layers = CssValues.splitTop(s, ',')
            val bottom = layers.lastOrNull()?.let { CssValues.parseColor(it.trim()) }
            // The parsed bottom layer goes first so that it becomes the leading color, and the
            // Gradient flag records that it was found.
            val stops = listOfNotNull(bottom) + CssValues.findColors(s)
            return Bg.Gradient(stops, bottom != null) to stops.firstOrNull()
        }
        val cols = CssValues.findColors(s)
        // In a plain value the last color found wins.
        return if (cols.isNotEmpty()) Bg.Color(cols.last()) to cols.last()
        else Bg.Unknown to null
    }

    /**
     * The last matching declaration wins, as in the cascade within one block; this is null when
     * the property is absent.
     */
    private fun lastExtrasDeclValue(decls: List<Pair<String, String?>>, prop: String): String? =
        decls.lastOrNull { it.first == prop }?.second?.trim()?.lowercase()

    private fun lastUrl(v: String): String? =
        CssValues.splitTop(v, ',').mapNotNull { CssValues.firstUrl(it) }.lastOrNull()

    /**
     * Checks run in order, so a name containing both "Toggle" and "Slider" maps to "toggle".
     */
    private fun accentKind(roleName: String): String = when {
        "Toggle" in roleName -> "toggle"
        "Slider" in roleName || "Tick" in roleName -> "slider"
        "Progress" in roleName || "Percent" in roleName -> "progress"
        "ActiveDot" in roleName -> "dot"
        else -> "accent"
    }

    /**
     * Locale.ROOT always gives a '.' decimal separator, so 0.5 becomes "0.50" in any device
     * locale.
     */
    private fun fmt(v: Double): String =
        String.format(java.util.Locale.ROOT, "%.2f", v)

    /** Overlays the given library layout unless the spec already sets one. */
    fun withLayoutDefault(stack: ThemeSpec, libraryLayout: String?): ThemeSpec {
        if (libraryLayout == null || stack.layout?.libraryLayout != null) return stack
        return stack.overlay(ThemeSpec(layout = ThemeLayout(libraryLayout = libraryLayout)))
    }

    /** Prefers row over grid. Neither row nor grid → null. */
    fun stackDefaultLayout(defaults: List<String>): String? = when {
        "row" in defaults -> "row"
        "grid" in defaults -> "grid"
        else -> null
    }

    private fun lookupGlobal(
        triples: HashMap<String, Triple<String, String, String>>,
        others: HashMap<String, String>,
        name: String,
    ): String? = triples[name]?.first ?: others[name]

    private fun lookupFor(
        triples: HashMap<String, Triple<String, String, String>>,
        others: HashMap<String, String>,
        rule: CssRule,
    ): (String) -> String? {
        val declValues = HashMap<String, String?>()
        for (d in rule.decls) if (d.property.startsWith("--")) declValues[d.property] = d.value
        // A custom property set in the rule itself wins over the global triples, which win over
        // the other globals. A later declaration of the same name overwrites an earlier one.
        return { name ->
            declValues[name]
                ?: triples[name]?.first
                ?: others[name]
        }
    }

    /**
     * Only the last compound, the subject, is used. With no compounds the text is empty.
     */
    private fun translateSelectorText(map: SteamClassMap, sel: String): CharSequence =
        splitCompounds(sel).lastOrNull()?.let { compoundClasses(it).first }
            ?.joinToString(" ") { cls -> map.readable(cls).first } ?: ""

    private fun translateAdd(
        c: Cands, rr: Rule, sub: String, property: String, d: CssDecl,
        key: String, value: String, weight: Double, order: Int = 0,
    ) = c.add(key, value, weight, rr.id, sub, property, d.important, order)

    /** Names of the fields the spec sets, with layout fields as `layout.<name>`. */
    private fun fieldsOf(spec: ThemeSpec): List<String> = buildList {
        // "layout" is left out because it is expanded field by field below.
        addAll(spec.setFields().filter { it != "layout" })
        val layout = spec.layout
        if (layout != null) {
            if (layout.cardScale != null) add("layout.cardScale")
            if (layout.libraryLayout != null) add("layout.libraryLayout")
            if (layout.titleAlign != null) add("layout.titleAlign")
            // Stroke width and stroke colour both report as one "layout.titleStroke" name.
            if (layout.titleStrokeDp != null || layout.titleStrokeColor != null) add("layout.titleStroke")
            if (layout.hideBadges != null) add("layout.hideBadges")
            if (layout.hideFooterHints != null) add("layout.hideFooterHints")
            if (layout.heroScale != null) add("layout.heroScale")
            if (layout.cardTiltDeg != null) add("layout.cardTilt")
            if (layout.cardCornerRadiusDp != null) add("layout.cardCornerRadius")
            if (layout.iconCornerRadiusDp != null) add("layout.iconCornerRadius")
            if (layout.subtitleStrokeDp != null || layout.subtitleStrokeColor != null) add("layout.subtitleStroke")
            if (layout.shelfWideFirst != null) add("layout.shelfWideFirst")
            if (layout.footerGlyphInvert != null) add("layout.footerGlyphInvert")
            if (layout.shelfRowAnchor != null) add("layout.shelfRowAnchor")
            if (layout.shelfRowOffsetPx != null) add("layout.shelfRowOffset")
            if (layout.shelfTitleOffsetPx != null) add("layout.shelfTitleOffset")
            if (layout.shelfHideTitle != null) add("layout.shelfHideTitle")
            if (layout.shelfHideSubtitle != null) add("layout.shelfHideSubtitle")
            if (layout.cardTiltAfterDeg != null) add("layout.cardTiltAfter")
            if (layout.cardTurnDeg != null) add("layout.cardTurn")
            if (layout.cardTurnAfterDeg != null) add("layout.cardTurnAfter")
            if (layout.cardTurnPerspectiveDp != null) add("layout.cardTurnPerspective")
            if (layout.cardFocusedFlat != null) add("layout.cardFocusedFlat")
            // mapOf keeps insertion order, so these names come out in a stable order.
            for ((key, value) in mapOf(
                "cardRestBrightness" to layout.cardRestBrightness,
                "cardRestSaturation" to layout.cardRestSaturation,
                "cardFocusedScale" to layout.cardFocusedScale,
                "gridColumns" to layout.gridColumns,
                "gridTileAspect" to layout.gridTileAspect,
                "uninstalledSaturation" to layout.uninstalledSaturation,
                "uninstalledOpacity" to layout.uninstalledOpacity,
                "hideTabCounts" to layout.hideTabCounts,
                "heroImage" to layout.heroImage,
                "heroImageTile" to layout.heroImageTile,
                "heroImageScale" to layout.heroImageScale,
                "heroHeightFraction" to layout.heroHeightFraction,
                "cardFocusPop" to layout.cardFocusPop,
                "cardFocusPopWide" to layout.cardFocusPopWide,
            )) {
                if (value != null) add("layout.$key")
            }
        }
    }

    private fun translateUnderline(
        amount: Double?, text: String, base: Double,
        c: Cands, rr: Rule, sub: String, property: String, d: CssDecl,
    ): Boolean {
        // Amounts outside (0, 8] add nothing and return false.
        if (amount == null || amount <= 0.0 || amount > 8.0) return false
        // Underline candidates weigh 3 more than the base.
        val w = base + 3
        fun add(key: String, value: String) =
            translateAdd(c, rr, sub, property, d, key, value, w)
        add("focusUnderline", text)
        add("focusUnderlineH", fmt(amount))
        return true
    }

    private fun compareFaceOrder(a: Pair<Int, List<CssDecl>>, b: Pair<Int, List<CssDecl>>): Int =
        RemoteFonts.FACE_ORDER.compare(a.second, b.second)

    private fun layoutDeclAdd(c: Cands, d: Double, rr: Rule, sub: String, property: String, important: Boolean, k: String, v: String) = c.add(k, v, d, rr.id, sub, property, important)

    private fun homePlacement(x: Extras, values: MutableMap<String, String>, rids: MutableMap<String, MutableSet<Int>>) {
        if (x.home.isEmpty()) return
        val row = HomeRowGeometry.place(x.home)
        val stock = HomeRowGeometry.STOCK
        // Anchor and offset are written together, and only when either differs from stock by more
        // than 0.0001 or 0.05 px. A row equal to stock leaves both keys unset.
        if (abs(row.anchor - stock.anchor) > 0.0001 || abs(row.offsetPx - stock.offsetPx) > 0.05) {
            // Locale.ROOT keeps the decimal point a '.', whatever the device locale.
            values["shelfRowAnchor"] = String.format(Locale.ROOT, "%.4f", row.anchor)
            values["shelfRowOffset"] = fmt(row.offsetPx)
            // Each key gets its own copy of the rule ids, so changing one set leaves the others
            // alone.
            rids["shelfRowAnchor"] = x.homeRids.toMutableSet()
            rids["shelfRowOffset"] = x.homeRids.toMutableSet()
        }
        // A stock row without a title offset compares as 0.0.
        if (row.titleOffsetPx != null && abs(row.titleOffsetPx - (stock.titleOffsetPx ?: 0.0)) > 0.05) {
            values["shelfTitleOffset"] = fmt(row.titleOffsetPx)
            rids["shelfTitleOffset"] = x.homeRids.toMutableSet()
        }
    }

    private fun shelfDecl(
        info: SubjectInfo, sub: String, property: String, raw: String, important: Boolean,
        rr: Rule, c: Cands, map: SteamClassMap, x: Extras,
    ) {
        // Shelf names of the subject's classes; nothing to do without any.
        val shelves = info.names.map { shelfName(it.first) }.toSet()
        if (shelves.isEmpty()) return
        // Locale.ROOT avoids locale-specific case mapping in keyword checks.
        var sc = raw.trim().lowercase(Locale.ROOT)
        // Shelf keys weigh 3.0, or 3.5 when the declaration is `!important`.
        val d = (if (important) 0.5 else 0.0) + 3.0
        // Hidden means display none, visibility hidden or collapse, or an opacity of zero or less.
        // An opacity that fraction can't read is not hidden.
        val hidden = property == "display" && sc == "none" || property == "visibility" &&
            (sc == "hidden" || sc == "collapse") || property == "opacity" &&
            (fraction(sc)?.let { it <= 0.0 } == true)
        // The first shelf with a home part wins, in the order of info.names.
        val home = shelves.firstNotNullOfOrNull { HomeRowGeometry.partOf(it) }
        // The home row records the declaration only when the selector, with its `:not(...)` groups
        // removed, doesn't match BIG_ART_RE and doesn't select some tiles.
        if (home != null && !BIG_ART_RE.containsMatchIn(NOT_RE.replace(sub, "")) && !selectsSomeTiles(sub)) x.homeDecl(home, property, raw, important, rr.id)
        if (hidden && shelves.any { it in SHELF_TITLE_CLASSES }) shelfDeclAdd(c, d, rr, sub, property, important, "shelfHideTitle", "1")
        // Subtitles count for the basic carousel, or for the portrait carousel when the selector names a home module
        val heroDetail = "basicgamecarousel_SubMessage" in shelves ||
            "appportrait_SubMessage" in shelves &&
            selectorNames(sub, map).any { g -> HOME_MODULES.any { g.startsWith(it) } }
        if (hidden && heroDetail) shelfDeclAdd(c, d, rr, sub, property, important, "shelfHideSubtitle", "1")
        if (shelves.any { it in FEATURED_CLASSES } && property == "width") {
            val px = CssValues.lengthPx(sc)
            // Only a positive width of at most 213.4185 px turns shelfWideFirst off. Unreadable
            // lengths are ignored.
            if (px != null && px > 0.0 && px <= 213.4185) shelfDeclAdd(c, d, rr, sub, property, important, "shelfWideFirst", "0")
        }
    }

    private fun shelfDeclAdd(c: Cands, d: Double, rr: Rule, sub: String, property: String, important: Boolean, k: String, v: String) = c.add(k, v, d, rr.id, sub, property, important)

    /** Readable names of every class in the selector's compounds. */
    private fun selectorNames(sel: String, map: SteamClassMap) =
        splitCompounds(sel).flatMap { cpd -> compoundClasses(cpd).let { it.first + it.second } }
            .map { map.readable(it).first }

    private fun extrasDecl(
        info: SubjectInfo,
        selector: String,
        prop: String,
        value: String,
        important: Boolean,
        rule: Rule,
        cands: Cands,
        decls: List<Pair<String, String>>,
        map: SteamClassMap,
        conditional: Boolean,
        stateRule: Boolean,
        sheet: SourceSheet,
        extras: Extras,
    ) {
        val names = info.names.map { shelfName(it.first) }.toSet()
        val selNames = selectorNames(selector, map).map { shelfName(it) }
        val trimmed = value.trim()
        val lower = trimmed.lowercase(Locale.ROOT)
        // Every candidate here scores 3.0, and !important raises it to 3.5 so it can outrank a
        // plain declaration of the same key.
        val score = (if (important) 0.5 else 0.0) + 3.0

        fun add(key: String, candidate: String) {
            cands.add(key, candidate, score, rule.id, selector, prop, important)
        }

        val hides = when (prop) {
            "visibility" -> lower == "hidden" || lower == "collapse"
            "display" -> lower == "none"
            "opacity" -> fraction(lower)?.let { it <= 0.0 } ?: false
            else -> false
        }
        val gridModule = selNames.any { name -> GRID_MODULES.any { name.startsWith(it) } }
        val isBackground = prop == "background" || prop == "background-image"
        val isTile = info.layout?.role == LayoutRole.TILE

        // Conditional rules and pseudo-elements never feed frame, filter, reflection, grid or hero
        // values.
        if (!conditional && !info.pseudoEl) {
            if (!gridModule) {
                frameDecl(names, selector, prop, trimmed, important, rule, sheet, extras, map)
            }
            if (isTile && !stateRule && prop == "filter") {
                for ((fn, args) in CssValues.functions(trimmed)) {
                    // A function whose first argument is not numeric is skipped, and the rest are
                    // still read.
                    val amount = args.firstOrNull()?.let { fraction(it) } ?: continue
                    when (fn) {
                        "brightness" -> if (abs(amount - 1) > 0.01) {
                            add("cardRestBrightness", fmt(amount.coerceIn(0.0, 2.0)))
                        }
                        "grayscale" -> if (amount > 0.01) {
                            // grayscale(0.3) is stored as a saturation of 0.7.
                            add("cardRestSaturation", fmt((1 - amount).coerceIn(0.0, 1.0)))
                        }
                        "saturate" -> if (abs(amount - 1) > 0.01) {
                            add("cardRestSaturation", fmt(amount.coerceIn(0.0, 2.0)))
                        }
                    }
                }
            }
            if (isTile && prop == "-webkit-box-reflect" && lower.startsWith("below")) {
                val rest = lower.removePrefix("below").trim()
                val gap = Regex("\\s+").split(rest).firstOrNull()?.let { CssValues.lengthPx(it) } ?: 0.0
                extras.boxGap = gap
                extras.boxMask = CssValues.parseGradient(trimmed)
                extras.note("reflection", rule.id)
            }
            if ("appgrid_YourCollection" in names && prop == "grid-template-columns") {
                val match = REPEAT_RE.find(lower)
                if (match != null) {
                    match.groupValues[1].toIntOrNull()?.takeIf { it in 1..12 }?.let {
                        add("gridColumns", it.toString())
                    }
                    val track = CssValues.lengthPx(match.groupValues[2].trim())
                    val rowHeight = lastExtrasDeclValue(decls, "grid-auto-rows")?.let { CssValues.lengthPx(it) }
                    if (track != null && rowHeight != null && track > 0.0 && rowHeight > 0.0) {
                        // For example, a 150px track with 225px rows gives an aspect of about
                        // 0.667. This is still computed when the column count falls outside 1..12.
                        add("gridTileAspect", fmt(track / rowHeight))
                    }
                }
            }
            if (prop == "zoom" && ("appgrid_GridWithControls" in names || "appgrid_YourCollection" in names)) {
                // A zoom within 5% of 1 is treated as no change.
                fraction(lower)?.takeIf { it > 0.0 && abs(it - 1) >= 0.05 }?.let {
                    add("cardScale", fmt(it.coerceIn(0.5, 1.5)))
                }
            }
            if (info.layout?.role == LayoutRole.HOME_HERO && names.isNotEmpty()) {
                if (isBackground) {
                    val url = lastUrl(trimmed)?.let { sheet.resolveUrl(it) }
                    if (url != null) {
                        add("heroImage", url)
                        val repeat = lastExtrasDeclValue(decls, "background-repeat")
                            ?: if (prop == "background") lower else null
                        // The no-repeat check is needed because "no-repeat" also contains
                        // "repeat".
                        if (repeat != null && repeat.contains("repeat") && !repeat.contains("no-repeat")) {
                            add("heroImageTile", "1")
                        }
                        val width = lastExtrasDeclValue(decls, "background-size")
                            ?.let { Regex("\\s+").split(it).firstOrNull() }
                            ?.takeIf { it.endsWith("%") }
                        width?.let { fraction(it) }?.takeIf { it > 0.0 }?.let {
                            add("heroImageScale", fmt(it))
                        }
                    }
                }
                if (prop == "opacity" && "gamepadhomerecentgames_RecentGamesBackgroundContainer" in names) {
                    fraction(lower)?.let { extras.heroContainerOpacity = it to rule.id }
                }
            }
            if (info.layout?.role == LayoutRole.HOME_HERO && prop == "height") {
                // The pixel height is divided by a fixed 533.33 and kept only when strictly
                // between 0 and 1, so 266.67px gives 0.5 while 600px gives nothing.
                CssValues.lengthPx(trimmed)?.let { it / 533.3333333333334 }
                    ?.takeIf { it > 0.0 && it < 1.0 }
                    ?.let { add("heroHeightFraction", fmt(it)) }
            }
        }
        if (!conditional && hides && "gamepadtabbedpage_TabCount" in names) {
            add("hideTabCounts", "1")
        }
        // Focus marks inside :not(...) are stripped first, so a negated focus class never counts
        // as a focused-tile rule.
        if (isRowItem(selector) && prop == "transform" &&
            FOCUS_MARK_RE.containsMatchIn(NOT_RE.replace(selector, "")) &&
            tileSlot(selector, map) == TileSlot.FOCUSED
        ) {
            focusedScale(trimmed)?.let { add("cardFocusedScale", it) }
        }
        if (!info.anyFocus && "DownloadArrow" in selNames) {
            if (!info.pseudoEl && prop == "filter") {
                for ((fn, args) in CssValues.functions(trimmed)) {
                    val amount = args.firstOrNull()?.let { fraction(it) } ?: continue
                    when (fn) {
                        "grayscale" -> add("uninstalledSaturation", fmt((1 - amount).coerceIn(0.0, 1.0)))
                        "saturate" -> add("uninstalledSaturation", fmt(amount.coerceIn(0.0, 1.0)))
                    }
                }
            }
            if (!info.pseudoEl && prop == "opacity") {
                fraction(lower)?.let { add("uninstalledOpacity", fmt(it.coerceIn(0.0, 1.0))) }
            }
        }
    }

    private fun classesOf(map: SteamClassMap, compound: String): List<String> {
        val (base, gated) = compoundClasses(compound)
        return (base + gated).map { shelfName(map.readable(it).first) }
    }

    private fun focusedBeyondSelected(selector: String, map: SteamClassMap): Boolean {
        val bare = NOT_RE.replace(selector, "")
        // State pseudo-classes are searched only outside :not(...).
        if (SteamClassRoles.STATE_PSEUDO.any { bare.contains(it) }) return true
        for (compound in splitCompounds(selector)) {
            val (base, gated) = compoundClasses(compound)
            for (cls in (base + gated).map { map.readable(it).first }) {
                val role = SteamClassRoles.roleOf(cls)?.role
                // A focus class that also matches SELECTED_RE counts only as selection, not as
                // focus beyond it.
                if (((role == SteamRole.FOCUS || role == SteamRole.FOCUS_WITHIN) && !SELECTED_RE.containsMatchIn(cls)) ||
                    HOVER_STATE_RE.containsMatchIn(cls)
                ) {
                    return true
                }
            }
        }
        return false
    }

    // Percent insets are taken as they are; pixel insets are scaled against the frame image.
    private fun insetsOf(frame: FrameSel, box: FrameSel): List<Float>? {
        // The lambda is inlined into map, so a missing left, top, width or height returns null
        // from insetsOf itself and not just from the lambda.
        val raw = listOf("left", "top", "width", "height").map { box.get(it) ?: return null }
        if (raw.all { it.endsWith("%") }) {
            return raw.map { fraction(it)?.toFloat() ?: return null }
        }
        val px = raw.map { CssValues.lengthPx(it) ?: return null }
        val sizeWidth = frame.get("background-size")
            ?.let { Regex("\\s+").split(it).firstOrNull() }
            ?.let { CssValues.lengthPx(it) }
            ?.takeIf { it > 0.0 }
            ?: return null
        val (imageWidth, imageHeight) = imageSize(frame.get("image") ?: return null) ?: return null
        val height = imageHeight.toDouble() * sizeWidth / imageWidth.toDouble()
        // With a 400x300 image and a 200px background-size width, height is 150 and slack is 49.5.
        // A posY of 0.5 then moves the top inset up by 24.75px before dividing.
        val slack = 199.5 - height
        val posY = frame.get("background-position-y")?.let { fraction(it) } ?: 0.0
        return listOf(
            px[0] / sizeWidth,
            (px[1] - slack * posY) / height,
            px[2] / sizeWidth,
            px[3] / height,
        ).map { it.toFloat().coerceIn(-1f, 2f) }
    }

    /** Compound has a state pseudo, a `[tabindex` attribute, or a Steam focus/hover state class. */
    private fun isFocusCompound(compound: String, map: SteamClassMap): Boolean {
        if (SteamClassRoles.STATE_PSEUDO.any { compound.contains(it) }) return true
        if (compound.contains("[tabindex")) return true
        val idx = compoundClasses(compound)
        for (cls in (idx.first + idx.second).map { map.readable(it).first }) {
            val role = SteamClassRoles.roleOf(cls)?.role
            if (role == SteamRole.FOCUS || role == SteamRole.FOCUS_WITHIN) return true
            if (HOVER_STATE_RE.containsMatchIn(cls)) return true
        }
        return false
    }

    private fun typeDecl(
        compound: String, st: SubjectInfo, prop: String, value: String,
        inMedia: Boolean, ord: Rule, cands: Cands, map: SteamClassMap,
    ) {
        if (st.pseudoEl || st.disabled) return
        val names = st.names.map { it.first }
        val selected = names.any { SELECTED_RE.containsMatchIn(it) }
        val heading = names.any { SteamClassRoles.HEADING_RE.containsMatchIn(it) }
        // Hover/focus-only type overrides stay exempt.
        if (st.anyFocus && (!selected || focusedBeyondSelected(compound, map))) return
        // Rules inside media get 3.5, so they outrank otherwise equal top-level declarations.
        val prio = 3 + (if (inMedia) 0.5 else 0.0)
        when (prop) {
            "font-weight" -> {
                val w = cssWeight(value) ?: return
                val key = when {
                    selected -> "selectedWeight"
                    heading -> "headingWeight"
                    else -> return
                }
                typeDeclAdd(cands, prio, ord, compound, prop, inMedia, key, w.toString())
            }
            "text-transform" -> {
                val v = value.trim().lowercase()
                val xform = when (v) {
                    "uppercase" -> "uppercase"
                    "capitalize", "lowercase", "none" -> "none"
                    else -> return
                }
                when {
                    heading -> typeDeclAdd(cands, prio, ord, compound, prop, inMedia, "headingCase", xform)
                    names.any { TAB_LABEL_RE.matches(it) } ->
                        typeDeclAdd(cands, prio, ord, compound, prop, inMedia, "tabCase", xform)
                    names.any { FOOTER_TEXT_RE.containsMatchIn(it) } ->
                        typeDeclAdd(cands, prio, ord, compound, prop, inMedia, "footerCase", xform)
                }
            }
            "font-size" -> {
                if (selected) return
                val px = fontPx(value) ?: return
                val (key, authored) = names.firstNotNullOfOrNull { STEAM_FONT_PX[it] } ?: return
                // The ratio is clamped to 0.8..1.3, so 18px on a class authored at 12px gives 1.5,
                // stored as 1.3.
                val mult = fmt((px / authored).coerceIn(0.8f.toDouble(), 1.3f.toDouble()))
                typeDeclAdd(cands, prio, ord, compound, prop, inMedia, key, mult)
            }
            "letter-spacing" -> {
                if (selected) return
                val fontPxv = names.firstNotNullOfOrNull { STEAM_FONT_PX[it]?.second }
                // Without a known authored size, only text roles are resized.
                if (fontPxv == null && st.base?.role !in TEXT_ROLES) return
                // When no authored size is known, the em conversion assumes 16px.
                val em = letterSpacingEm(value, fontPxv ?: 16.0) ?: return
                val num = fmt(em)
                typeDeclAdd(cands, prio, ord, compound, prop, inMedia, "letterSpacing", num)
            }
        }
    }

    private fun upperKind(st: SubjectInfo, glob: Boolean): String? {
        // Global subjects win before any focus or pseudo-element exclusion. Among the remaining
        // cases, branch order decides which kind a subject with several matching names gets.
        if (glob) return "global"
        if (st.anyFocus || st.pseudoEl) return null
        val names = st.names.map { it.first }
        val role = st.base?.role
        when {
            names.any { SteamClassRoles.HEADING_RE.containsMatchIn(it) } -> return "heading"
            names.any { TAB_LABEL_RE.matches(it) } -> return "tab"
            names.any { FOOTER_TEXT_RE.containsMatchIn(it) } -> return "footer"
            st.inMenu || role == SteamRole.MENU_ITEM -> return "menu"
            role == SteamRole.BUTTON || role == SteamRole.BUTTON_PRIMARY -> return "button"
            names.any { it.startsWith("gamepaddialog_Field") } -> return "row"
            names.any { it.startsWith("mainmenu_") || it.startsWith("gamepadpagedsettings_") } -> return "nav"
            else -> return null
        }
    }

    /** A translucent `linear-gradient(...)` layered over an opaque base color →
     * the same gradient with every color composited onto the base. */
    private fun overBase(value: String): String? {
        val parts = CssValues.splitTop(value, ',')
        if (parts.size < 2) return null
        // The last top-level layer must be the base color, and it must be opaque. The 0.999
        // threshold tolerates rounding.
        val base = CssValues.parseColor(parts.last().trim())?.takeIf { it.a >= 0.999 } ?: return null
        val g = CssValues.parseGradient(value) ?: return null
        if (g.radial != null ||
            g.colors.isEmpty() ||
            g.colors.none { (it ushr 24) != 255 }
        ) {
            return null
        }
        val baseArgb = base.toArgb()
        // Positions are kept only when each color has its own stop; otherwise they are omitted.
        val stops = if (g.stops.size == g.colors.size) g.stops else null
        val items = g.colors.mapIndexed { idx, c ->
            val hex = Rgba.fromArgb(ThemeContrast.over(c, baseArgb)).toHex()
            val pos = stops?.get(idx)?.let { " ${fmt(it * 100.0)}%" } ?: ""
            hex + pos
        }
        return "linear-gradient(${fmt(g.angleDeg.toDouble())}deg, ${items.joinToString(", ")})"
    }

    /** Width/height from a PNG header (no codec, no deps). null if unreadable. */
    private fun imageSize(path: String): Pair<Double, Double>? = try {
        FileInputStream(File(path)).use { s ->
            val h = ByteArray(24)
            var n = 0
            // `read` may return fewer bytes than requested, so this loops until 24 bytes are read
            // or the stream ends.
            while (n < 24) {
                val r = s.read(h, n, 24 - n)
                if (r < 0) break
                n += r
            }
            // PNG signature start (0x89 'P'); IHDR width and height at 16 and 20 as big-endian ints.
            if (n < 24 || h[0] != 0x89.toByte() || h[1] != 0x50.toByte()) return null
            fun be(i: Int) = ((h[i].toInt() and 0xff) shl 24) or
                ((h[i + 1].toInt() and 0xff) shl 16) or
                ((h[i + 2].toInt() and 0xff) shl 8) or (h[i + 3].toInt() and 0xff)
            val w = be(16)
            val hgt = be(20)
            // A header int with the high bit set reads as negative and yields null, as does zero.
            if (w <= 0 || hgt <= 0) null else Pair(w.toDouble(), hgt.toDouble())
        }
    } catch (e: IOException) { null }

    private fun lengths(value: String): List<Float> =
        CssValues.withoutColors(value).trim().split(Regex("\\s+"))
            .mapNotNull { CssValues.lengthDp(it) }

    private fun anb(expr: String): Pair<Int, Int>? {
        val s = expr.replace(" ", "").lowercase()
        return when (s) {
            "odd" -> 2 to 1
            "even" -> 2 to 0
            else -> {
                // A bare number such as "5" matches only index 5.
                s.toIntOrNull()?.let { return 0 to it } // plain index: a = 0
                val m = ANB_RE.matchEntire(s) ?: return null
                val a = when (val raw = m.groupValues[1]) {
                    "", "+" -> 1
                    "-" -> -1
                    else -> raw.toIntOrNull() ?: return null
                }
                // A missing offset defaults to 0, so `3n` gives (3, 0).
                val b = (m.groupValues[2].ifEmpty { "0" }).toIntOrNull() ?: return null
                a to b
            }
        }
    }

    private fun anbMatches(ab: Pair<Int, Int>, i: Int): Boolean {
        val (a, b) = ab
        if (a == 0) return i == b
        // Worked example: `2n+1` with i = 5 gives rem 4, which is even with 4 / 2 = 2, so it
        // matches. `-n+3` matches only i = 1..3, because i = 4 gives 1 / -1 = -1.
        val rem = i - b
        return rem % a == 0 && rem / a >= 0 // n = (i - b) / a must be a whole, non-negative number
    }

    /** Selector (ignoring `:not(...)`) ends in a `>` child matching ROW_ITEM_RE
     * directly under an innerScrollContainer compound. */
    private fun isRowItem(selector: String): Boolean {
        // Negated compounds are removed first, so classes inside `:not(...)` never satisfy the
        // match.
        val clean = selector.replace(NOT_RE, "")
        val parts = selectorParts(clean)
        if (parts.size < 2) return false
        val last = parts.last()
        if (last.first != '>' || !ROW_ITEM_RE.matches(last.second)) return false
        return parts[parts.size - 2].second.contains("innerScrollContainer")
    }

    private fun focusedScale(value: String): String? {
        val s = CssValues.transformScale(value)?.toDouble()
            ?.takeIf { it > 0.0 && it != 1.0 } ?: return null
        return fmt(s.coerceIn(0.5, 2.0))
    }

    /** Multiplicative pop of a focus transform: scale() factors, plus
     * translate3d/translateZ depth below 300px as perspective 300 / (300 - z). */
    private fun focusPop(value: String): Double {
        var product = 1.0
        for ((fn, args) in CssValues.functions(value)) {
            when (fn) {
                "scale" -> { product *= CssValues.transformScale("scale(${args.joinToString(", ")})")?.toDouble() ?: 1.0 }
                "translate3d" -> {
                    val z = args.getOrNull(2)?.let { CssValues.lengthPx(it) }?.toDouble() ?: continue
                    // Written as a negation so that a NaN depth is skipped as well.
                    if (!(z < 300)) continue
                    // Perspective 300: z = 100 gives 300 / 200 = 1.5 and z = -300 gives 0.5. A z
                    // of 300 or more is skipped because the factor would divide by zero or turn
                    // negative.
                    product *= 300.0 / (300.0 - z)
                }
                "translatez" -> {
                    val z = args.firstOrNull()?.let { CssValues.lengthPx(it) }?.toDouble() ?: continue
                    if (!(z < 300)) continue
                    product *= 300.0 / (300.0 - z)
                }
            }
        }
        return product
    }

    /**
     * Merges the frames and the reflection read into [extras] into [spec]'s layout.
     * Returns [spec] unchanged if none were set.
     */
    private fun withExtras(spec: ThemeSpec, extras: Extras): ThemeSpec {
        val (tiles, wide) = frames(extras)
        // Reflection from the box gap; the mask fade gives its two fade values, else 1 and 1.
        val reflection = extras.boxGap?.let { gap ->
            val fade = extras.boxMask?.let { reflectionFade(it) } ?: (1.0 to 1.0)
            ThemeReflection(
                opacity = fade.first.toFloat(),
                gapDp = gap.toFloat(),
                fadeStop = fade.second.toFloat(),
            )
        }
        val merged = ThemeLayout(
            tileFrames = tiles, tileFrameWide = wide,
            coverReflection = reflection,
        )
        /**
         * An empty result returns [spec] as is and records no rule ids.
         */
        if (merged.isEmpty()) return spec
        // Record the rule ids behind the reflection as emitted.
        if (reflection != null) extras.emitted.addAll(extras.rids["reflection"].orEmpty())
        /**
         * A spec without a layout starts from an empty one before the overlay.
         */
        val current = spec.layout ?: ThemeLayout()
        return spec.copy(layout = current.overlay(merged))
    }

    /** Adds a `transform` candidate for [subject] under [prop]. */
    private fun tiltDeclAdd(
        cands: Cands, d: Double, rule: Rule, subject: String, ascii: Boolean,
        prop: String, v: String,
    ) {
        cands.add(prop, v, d, rule.id, subject, "transform", ascii)
    }

    /** The angle of a function's first argument (a bare 0 included); null if absent or not an angle. */
    private fun angleArg(args: List<String>): Double? =
        args.firstOrNull()?.let { CssValues.quantity(it) }?.run {
            when {
                dim == CssValues.Dim.ANGLE -> value
                // A unitless 0 is accepted as zero degrees, e.g. `rotate(0)`.
                dim == CssValues.Dim.NUMBER && value == 0.0 -> 0.0
                else -> null
            }
        }

    /**
     * True when [ascii] is set, when the subject's layout is an icon, or when one of the
     * selector's names is a library `allcollections_…` class.
     */
    private fun notALibraryTile(
        subject: String, info: SubjectInfo, ascii: Boolean, map: SteamClassMap,
    ): Boolean {
        // Ascii and icon subjects return before any selector names are looked up.
        if (ascii || info.layout?.role == LayoutRole.ICON) return true
        return selectorNames(subject, map).any {
            it.startsWith("allcollections_")
        }
    }

    /**
     * True when the selector (outside `:not(...)`) uses a top-level `+` / `~` combinator, or
     * when an ancestor compound matches [STRUCTURAL_RE].
     */
    private fun selectsSomeTiles(subject: String): Boolean {
        // `:not(...)` groups are removed first, so a `+` or `~` inside them never counts. The
        // pattern allows one level of nested parentheses, e.g. `:not(:nth-child(2))`.
        val core = NOT_RE.replace(subject, "")
        var depth = 0
        var quote: Char? = null
        for (ch in core) {
            when {
                // Inside a quoted attribute value, `+`, `~` and brackets are skipped, so
                // `[title~="a+b"]` adds no combinator.
                quote != null -> if (ch == quote) quote = null
                ch == '"' || ch == '\'' -> quote = ch
                ch == '(' || ch == '[' -> depth++
                ch == ')' || ch == ']' -> depth--
                depth == 0 && (ch == '+' || ch == '~') -> return true
            }
        }
        // Every compound but the last is an ancestor.
        return splitCompounds(core).dropLast(1).any { STRUCTURAL_RE.containsMatchIn(it) }
    }

    /**
     * Splits a selector into its compounds, each paired with the combinator before it
     * (`' '` for descendant or none). Brackets, parentheses and quotes are respected, so
     * `a[data-x~="y"]` stays one compound.
     */
    private fun selectorParts(sel: String): List<Pair<Char, String>> {
        val parts = arrayListOf<Pair<Char, String>>()
        val buf = StringBuilder()
        var comb: Char = ' '
        fun flush() {
            // Returning early on an empty buffer keeps a pending combinator. In `a > b`, the
            // spaces around `>` flush nothing, so `b` still pairs with `>`.
            if (buf.isEmpty()) return
            parts.add(comb to buf.toString())
            buf.setLength(0)
            comb = ' '
        }
        var depth = 0
        var quote: Char? = null
        for (ch in sel.trim()) {
            when {
                quote != null -> { buf.append(ch); if (ch == quote) quote = null }
                ch == '"' || ch == '\'' -> { quote = ch; buf.append(ch) }
                ch == '[' || ch == '(' -> { depth++; buf.append(ch) }
                ch == ']' || ch == ')' -> { depth--; buf.append(ch) }
                depth == 0 && (ch == '>' || ch == '+' || ch == '~') -> {
                    // Flush first, because flush resets the combinator to a space. Setting it
                    // afterwards ties it to the next compound.
                    flush(); comb = ch
                }
                depth == 0 && ch.isWhitespace() -> flush()
                else -> buf.append(ch)
            }
        }
        // The final flush adds the last compound, since no combinator or whitespace follows it.
        flush()
        return parts
    }

    /**
     * Drops a trailing `_`; a bare `RecentGames…` key (no `_`) gains the
     * `gamepadhomerecentgames_` prefix. Other names pass through.
     */
    private fun shelfName(raw: String): String {
        val name = raw.removeSuffix("_")
        // Example: `RecentGames_` becomes `RecentGames` and then
        // `gamepadhomerecentgames_RecentGames`. `RecentGames_Foo` keeps its inner `_` and passes
        // through.
        if ('_' in name || !name.startsWith("RecentGames")) return name
        return "gamepadhomerecentgames_$name"
    }

    /** Adds one typography candidate for [subject] from the CSS property [key]. */
    private fun typeDeclAdd(
        cands: Cands, d: Double, rule: Rule, subject: String,
        key: String, ascii: Boolean, prop: String, value: String,
    ) {
        cands.add(prop, value, d, rule.id, subject, key, ascii)
    }

    /**
     * A CSS font-size in absolute `px` only; values with `em`, `%`, `vh` or `vw`, and
     * non-positive sizes, return null.
     */
    private fun fontPx(value: String): Double? {
        val v = value.trim().lowercase()
        // Any unit marker rejects the whole value, so mixed values such as `calc(1em + 2px)`
        // return null rather than a partial px size.
        if ("px" !in v || "em" in v || "%" in v || "vh" in v || "vw" in v) return null
        return CssValues.lengthPx(v)?.takeIf { it > 0 }
    }

    /**
     * A CSS font-weight → the schema's weight, or null when the value doesn't map to one.
     * Accepts the `bold`/`normal`/`lighter` keywords (`bolder` → 700) and any numeric weight
     * in 1..1000, routed through [ThemeTypography.weight].
     */
    private fun cssWeight(value: String): Int? = when (val v = value.trim().lowercase()) {
        "bold", "bolder" -> 700
        "normal" -> 400
        "lighter" -> 300
        else -> v.toIntOrNull()?.takeIf { it in 1..1000 }?.let { ThemeTypography.weight(it) }
    }

    /**
     * A CSS letter-spacing → `em`. `normal` → 0; em passes through; rem → null; other lengths
     * are divided by [lineHeightPx]. The result is clamped; unresolvable → null.
     */
    private fun letterSpacingEm(value: String, lineHeightPx: Double): Double? {
        val v = value.trim().lowercase()
        val em = when {
            v == "normal" -> 0.0
            // Checked before the `em` branch because every `rem` value also ends in `em` and would
            // otherwise be read as an em number.
            v.endsWith("rem") -> null
            v.endsWith("em") -> v.removeSuffix("em").trim().toDoubleOrNull()
            else -> CssValues.lengthPx(v)?.let { it / lineHeightPx }
        } ?: return null
        return em.coerceIn(-0.10, 0.3f.toDouble())
    }

    /**
     * A `transition` value's duration in seconds: the first layer naming one of [props] with a
     * positive duration, clamped to 0.5..60 seconds. Null if there is none.
     */
    private fun slideSeconds(transition: String, props: Set<String>): Double? {
        for (layer in CssValues.splitTop(transition, ',')) {
            val tokens = layer.trim().split(Regex("\\s+"))
            // A property only counts when it is a whole whitespace-separated token of the layer.
            if (tokens.none { it in props }) continue
            val m = DURATION_RE.find(layer) ?: continue
            val n = m.groupValues[1].toDoubleOrNull() ?: continue
            // Example: `250ms` gives 0.25 s, which the clamp below raises to 0.5.
            val seconds = if (m.groupValues[2].lowercase() == "ms") n / 1000.0 else n
            // A zero duration does not end the search; a later layer naming the same property can
            // still supply one.
            if (seconds > 0) return seconds.coerceIn(0.5, 60.0)
        }
        return null
    }

    /** A percent/ratio → fraction: `0.7` → 0.7, `70%` → 0.7. */
    private fun fraction(raw: String): Double? {
        val v = raw.trim()
        return if (v.endsWith("%")) v.dropLast(1).trim().toDoubleOrNull()?.div(100)
        else v.toDoubleOrNull()
    }

    /**
     * A hero `filter` stack → the hero dials: overlay, blur and saturation. `none` resets all
     * three; functions it can't map add nothing.
     */
    private fun heroFilter(value: String): List<Pair<String, String>> {
        if (value.trim() == "none") return listOf(
            "heroOverlay" to fmt(0.0),
            "heroBlur" to fmt(0.0),
            "heroSaturation" to fmt(1.0),
        )
        val out = mutableListOf<Pair<String, String>>()
        for ((name, args) in CssValues.functions(value)) {
            // Functions with no arguments are skipped.
            val arg = args.firstOrNull() ?: continue
            when (name) {
                "brightness" -> fraction(arg)?.let {
                    // brightness(B) → overlay = (1 − B) / 0.5, clamped to 0..1.5.
                    out += "heroOverlay" to fmt(((1 - it) / 0.5).coerceIn(0.0, 1.5))
                }
                "blur" -> CssValues.lengthPx(arg)?.let { out += "heroBlur" to fmt(it.coerceAtLeast(0.0)) }
                "grayscale" -> fraction(arg)?.let { out += "heroSaturation" to fmt((1 - it).coerceIn(0.0, 1.0)) }
                "saturate" -> fraction(arg)?.let { out += "heroSaturation" to fmt(it.coerceIn(0.0, 1.0)) }
            }
        }
        return out
    }

    /** The field a property key lands on: [LAYOUT_FIELD_KEYS], then [NESTED_FIELD_KEYS];
     *  an unknown key keeps its own name. */
    private fun fieldOfKey(key: String): String =
        LAYOUT_FIELD_KEYS[key] ?: NESTED_FIELD_KEYS[key] ?: key

    /** The default accent: the palette's own text colour (opaque) if it has one, else black on a
     *  light ground and white on a dark one. */
    private fun neutralAccent(spec: ThemeSpec): Int {
        // The text colour's alpha is forced to opaque.
        spec.text?.let { return Rgba.fromArgb(it).opaque().toArgb() }
        val ground = Rgba.fromArgb(spec.background ?: spec.surface ?: 0)
        // -1 is opaque white (0xFFFFFFFF). With no background or surface, the ground is ARGB 0.
        return if (ground.luminance > 0.5) 0xFF000000.toInt() else -1
    }

    /** One CSS colour value → ARGB: parsed directly, else the first colour found inside it. */
    private fun color(value: String?): Int? {
        if (value == null) return null
        val v = CssValues
        return v.parseColor(value)?.toArgb()
            ?: v.findColors(value).firstOrNull()?.toArgb()
    }

    /** `<width> <color>` → the first length and the colour; null without a length. */
    private fun line(value: String?): Pair<Float, Int?>? {
        if (value == null) return null
        val thickness = lengths(value).firstOrNull() ?: return null
        return thickness to color(value)
    }

    /** A scalar length → dp: `blur(N)` → its radius, else a plain length. Negative or absent →
     *  null. */
    private fun size(value: String?): Float? {
        val dp = value?.let { CssValues.blurDp(it) ?: CssValues.lengthDp(it) }
        // Zero is kept; only negative sizes are dropped.
        return dp?.takeIf { it >= 0f }
    }

    /** One CSS gradient/solid value → a [ThemeFill]; null when absent or unreadable. */
    private fun fill(value: String?): ThemeFill? = value?.let { CssValues.parseFill(it) }

    /**
     * Reads the `<prefix>Color`, `Fill`, `Border`, `Glow`, `Blur`, `Text` and `Height` keys off
     * [map] into a [ThemeBar], or null when the bar is empty.
     */
    private fun bar(map: Map<String, String>, prefix: String): ThemeBar? {
        val border = line(map[prefix + "Border"])
        val glow = line(map[prefix + "Glow"])
        val bar = ThemeBar(
            color(map[prefix + "Color"]),
            fill(map[prefix + "Fill"])?.takeIf { it.layers.isNotEmpty() },
            border?.second,
            border?.first,
            glow?.second,
            glow?.first,
            size(map[prefix + "Blur"]),
            color(map[prefix + "Text"]),
            map[prefix + "Height"]?.let { number(it) }?.takeIf { it > 0f }?.coerceIn(0.25f, 2.0f),
        )
        return bar.takeIf { !it.isEmpty }
    }
    /** Map a parsed style map onto a [ThemeSpec]; each group is kept only when it sets something. */
    private fun toSpec(
        map: Map<String, String>,
        specName: String?,
        firstLayoutFlag: Boolean?,
        secondLayoutFlag: Boolean?,
    ): ThemeSpec {
        // One stroke value feeds two things: lengths() supplies its first and second lengths, and
        // color() reads the colour from the same string.
        val titleStroke = map["titleStroke"]?.let { lengths(it) }
        val subtitleStroke = map["subtitleStroke"]?.let { lengths(it) }
        // The leading fields are passed in order; the later ones go by name so the fields
        // between them keep their defaults.
        val shelf = ThemeLayout(
            map["cardScale"]?.toFloatOrNull(),
            map["libraryLayout"],
            map["titleAlign"],
            titleStroke?.getOrNull(0),
            color(map["titleStroke"]),
            firstLayoutFlag,
            secondLayoutFlag,
            map["heroScale"]?.let { it.toFloatOrNull() },
            map["cardTilt"]?.toFloatOrNull(),
            map["cardCornerRadius"]?.toFloatOrNull(),
            size(map["iconCornerRadius"]),
            titleStroke?.getOrNull(1),
            subtitleStroke?.getOrNull(0),
            color(map["subtitleStroke"]),
            subtitleStroke?.getOrNull(1),
            map["shelfWideFirst"]?.let { flag(it) },
            map["footerGlyphInvert"]?.let { flag(it) },
            map["shelfRowAnchor"]?.toFloatOrNull()?.takeIf { it.isFinite() }?.coerceIn(0f, 1f),
            map["shelfRowOffset"]?.let { steamPx(it) },
            map["shelfTitleOffset"]?.let { steamPx(it) },
            map["shelfHideTitle"]?.let { flag(it) },
            map["shelfHideSubtitle"]?.let { flag(it) },
            map["cardTiltAfter"]?.toFloatOrNull(),
            map["cardTurn"]?.toFloatOrNull(),
            map["cardTurnAfter"]?.toFloatOrNull(),
            map["cardTurnPerspective"]?.toFloatOrNull(),
            map["cardFocusedFlat"]?.let { flag(it) },
            cardRestBrightness = map["cardRestBrightness"]?.toFloatOrNull(),
            cardRestSaturation = map["cardRestSaturation"]?.toFloatOrNull(),
            cardFocusedScale = map["cardFocusedScale"]?.toFloatOrNull(),
            gridColumns = map["gridColumns"]?.toIntOrNull(),
            gridTileAspect = map["gridTileAspect"]?.toFloatOrNull(),
            uninstalledSaturation = map["uninstalledSaturation"]?.toFloatOrNull(),
            uninstalledOpacity = map["uninstalledOpacity"]?.toFloatOrNull(),
            hideTabCounts = map["hideTabCounts"]?.let { flag(it) },
            heroImage = map["heroImage"],
            heroImageTile = map["heroImageTile"]?.let { flag(it) },
            heroImageScale = map["heroImageScale"]?.toFloatOrNull(),
            heroHeightFraction = map["heroHeightFraction"]?.toFloatOrNull(),
            cardFocusPop = map["cardFocusPop"]?.toFloatOrNull(),
            cardFocusPopWide = map["cardFocusPopWide"]?.toFloatOrNull(),
        )
        // The pair's second element is passed before its first, to match the ThemeTextRoles
        // parameter order. menuBorder and buttonUnderline are passed the same way.
        val textGlow = line(map["textGlow"])
        val roles = ThemeTextRoles(
            color(map["heading"]),
            color(map["subtitle"]),
            textGlow?.second,
            textGlow?.first,
        )
        val buttonUnderline = line(map["buttonUnderline"])
        val controls = ThemeControls(
            fill(map["toggleOn"]),
            color(map["toggleOff"]),
            color(map["thumbOn"]),
            color(map["thumbOff"]),
            color(map["sliderTrack"]),
            color(map["sliderThumb"]),
            fill(map["buttonFill"]),
            fill(map["buttonFocusFill"]),
            color(map["onButtonFocus"]),
            buttonUnderline?.second,
            buttonUnderline?.first,
            color(map["tabFill"]),
            color(map["onTab"]),
        )
        // The underline's first gradient layer, or its solid colour as a flat gradient.
        val focusGradient = fill(map["focusUnderline"])?.let { f ->
            f.layers.firstOrNull()
                ?: f.color?.let { ThemeGradient(90f, listOf(it, it)) }
        }
        val focus = ThemeFocus(
            size(map["focusRing"]),
            color(map["focusRingColor"]),
            fill(map["focusFill"]),
            color(map["focusText"]),
            focusGradient,
            size(map["focusUnderlineH"]),
            map["focusBlink"]?.let { flag(it) },
        )
        val menuBorder = line(map["menuBorder"])
        val menu = ThemeMenu(
            size(map["menuRadius"]),
            // An empty fill counts as no fill.
            fill(map["menuFill"])?.takeIf { it.layers.isNotEmpty() },
            map["menuOpacity"]?.let { number(it) }?.coerceIn(0f, 1f),
            size(map["menuBlur"]),
            menuBorder?.second,
            menuBorder?.first,
            size(map["menuGlow"]),
            color(map["menuFocus"]),
            color(map["onMenuFocus"]),
        )
        // Scales accept a number or a percent, and only positive values count. For example, "150%"
        // gives 1.5, which is clamped to 1.3, while "0" drops the key. For letterSpacing, a value
        // number() rejects is passed to letterSpacingEm with 16.0, and either result is clamped to
        // -0.1..0.3.
        val typography = ThemeTypography(
            toSpecScale(map, "fontScale"),
            toSpecScale(map, "titleScale"),
            toSpecScale(map, "footerScale"),
            map["headingWeight"]?.let { cssWeight(it) },
            map["selectedWeight"]?.let { cssWeight(it) },
            map["letterSpacing"]?.let { number(it) ?: letterSpacingEm(it, 16.0)?.toFloat() }?.coerceIn(-0.1f, 0.3f),
            map["headingCase"]?.let { uppercase(it) },
            map["tabCase"]?.let { uppercase(it) },
            map["footerCase"]?.let { uppercase(it) },
            map["textCase"]?.let { uppercase(it) },
        )
        // heroOverlay may go up to 1.5, unlike the other hero values, which are clamped to 0..1.
        val hero = ThemeHero(
            toSpecUnit(map, "heroOpacity"),
            size(map["heroBlur"]),
            toSpecUnit(map, "heroSaturation"),
            map["heroOverlay"]?.let { number(it) }?.coerceIn(0f, 1.5f),
            toSpecUnit(map, "heroFade"),
        )
        val motion = ThemeMotion(
            toSpecSeconds(map, "fillSlide"),
            toSpecSeconds(map, "panelSlide"),
            toSpecSeconds(map, "underlineSlide"),
        )
        // Groups that set nothing are passed as null, so an absent group is distinguishable from a
        // group of defaults. cornerRadius and blur are passed unclamped.
        return ThemeSpec(
            color(map["background"]),
            color(map["surface"]),
            color(map["surfaceVariant"]),
            color(map["primary"]),
            color(map["onPrimary"]),
            color(map["text"]),
            color(map["textMuted"]),
            color(map["outline"]),
            color(map["focus"]),
            color(map["bar"]),
            map["cornerRadius"]?.toFloatOrNull(),
            specName,
            map["backgroundImage"],
            map["backgroundGradient"]?.let { CssValues.parseGradient(it) },
            map["panelOpacity"]?.toFloatOrNull()?.coerceIn(0f, 1f),
            map["blur"]?.toFloatOrNull(),
            color(map["card"]),
            color(map["button"]),
            color(map["onButton"]),
            color(map["toggle"]),
            color(map["menu"]),
            color(map["onMenu"]),
            map["accentGradient"]?.let { CssValues.parseGradient(it) },
            map["focusGlow"]?.toFloatOrNull(),
            shelf.takeIf { !it.isEmpty() },
            bar(map, "header"),
            bar(map, "footer"),
            roles.takeIf { !it.isEmpty },
            controls.takeIf { !it.isEmpty },
            focus.takeIf { !it.isEmpty },
            menu.takeIf { !it.isEmpty() },
            fill(map["panelFill"])?.takeIf { it.layers.isNotEmpty() },
            typography.takeIf { !it.isEmpty },
            hero.takeIf { !it.isEmpty },
            motion.takeIf { !it.isEmpty() },
        )
    }

    /** A scale multiplier (a number or a percent); only positive values count, clamped to 0.8–1.3. */
    private fun toSpecScale(map: Map<String, String>, key: String): Float? =
        map[key]?.let { number(it) }?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f)

    /** A 0–1 value (a number or a percent) clamped to the unit interval; unparsable -> null. */
    private fun toSpecUnit(map: Map<String, String>, key: String): Float? =
        map[key]?.let { number(it) }?.coerceIn(0f, 1f)

    /** A transition key -> seconds. */
    private fun toSpecSeconds(map: Map<String, String>, key: String): Float? =
        map[key]?.let { duration(it) }

    /** A text-transform value as an uppercase flag: `uppercase` -> true, `lowercase`/
     *  `capitalize`/`normal`/`none` -> false, anything else -> null. */
    private fun uppercase(v: String): Boolean? = when (v.trim().trim('"', '\'').lowercase()) {
        "uppercase" -> true
        "lowercase", "capitalize", "normal", "none" -> false
        else -> null
    }

    /** An animation **duration** -> seconds: `420ms` / `0.42s` / a bare number of seconds.
     *  Unparsable -> null; zero or negative -> 0. */
    private fun duration(s: String): Float? {
        // The value is lowercased first so that "420MS" and "0.42S" match the suffix checks.
        val str = s.trim().lowercase()
        val sec = when {
            // "ms" must be tested before "s", because "420ms" also ends with "s" and would
            // otherwise fail to parse. Here 420ms becomes 0.42.
            str.endsWith("ms") -> str.removeSuffix("ms").trim().toFloatOrNull()?.let { it / 1000f }
            str.endsWith("s") -> str.removeSuffix("s").trim().toFloatOrNull()
            else -> str.toFloatOrNull()
        } ?: return null
        // Zero or negative values return 0 before the clamp, so they are not raised to 0.5.
        // Positive values are clamped, so 0.2s becomes 0.5 and 90s becomes 60.
        if (sec <= 0f) return 0f
        // Positive durations are kept between 0.5s and 60s.
        return sec.coerceIn(0.5f, 60f)
    }

    /** A shelf offset in pixels: a bare number or a CSS length. Null unless it parses to a
     *  finite value. */
    private fun steamPx(v: String): Float? {
        // A bare number is tried first, so "12" is taken as pixels without going through
        // CssValues.lengthPx.
        val n = v.trim().toFloatOrNull() ?: CssValues.lengthPx(v)?.toFloat() ?: return null
        // toFloatOrNull accepts "Infinity" and "NaN", so the finiteness check is what rejects
        // them.
        return n.takeIf { it.isFinite() }
    }

    /** Parse a dimensionless number or a percent (`82%` -> 0.82, `25%` -> 0.25). Null
     *  otherwise. */
    private fun number(v: String): Float? = when {
        // The percent is divided by 100 before any caller clamps it. So "150%" becomes 1.5, and
        // toSpecUnit then clamps it to 1.
        v.endsWith("%") -> v.dropLast(1).trim().toFloatOrNull()?.div(100f)
        else -> v.toFloatOrNull()
    }

    /** An **on/off** value -> boolean: `1`/`yes`/`true`/`on` or `0`/`no`/`false`/`off`.
     *  Anything else is null. */
    private fun flag(v: String): Boolean? = when (v.trim().trim('"', '\'').lowercase()) {
        "1", "yes", "true", "on" -> true
        "0", "no", "false", "off" -> false
        else -> null
    }

    /** A spec that carries only [layout]. */
    private fun layoutSpec(layout: ThemeLayout): ThemeSpec = ThemeSpec(layout = layout)

    /** The value of an angle or a plain number; other quantities give null. */
    private fun degrees(s: String): Float? =
        CssValues.quantity(s)
            ?.takeIf { it.dim == CssValues.Dim.ANGLE || it.dim == CssValues.Dim.NUMBER }
            ?.let { it.value.toFloat() }

    /**
     * sheet indexes the sheets list passed to gnSpec. id is the number reported back as a used
     * rule.
     */
    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    /**
     * Translates the --gn-* declarations into a theme spec. Returns the spec together with the ids of
     * the rules that contributed to it.
     */
    private fun gnSpec(
        declarations: Map<String, Triple<String, *, Rule>>,
        sheets: List<SourceSheet>,
    ): Pair<ThemeSpec, Set<Int>> {
        // var() references resolve against the raw, unresolved declaration values.
        val resolver: (String) -> String? = { name -> declarations[name]?.first }
        val usedRules = HashSet<Int>()
        var language = ThemeSpec.EMPTY
        val frameValues = HashMap<String, String>()
        val frameRules: MutableMap<String, Int> = HashMap()

        // Builds a tile frame from the collected image and mask urls and inset values. A mask
        // without an image gives no frame, and that mask rule is then not credited.
        fun frame(key: String): ThemeTileFrame? = frame(frameValues, key)

        // Branches match in order. Kinds in NESTED_FIELD_KEYS or FRAME_PART_KEYS take those paths
        // ahead of any later named branch, and unmatched kinds are parsed as colors.
        for ((variable, kind) in GN_VARIABLES) {
            val (raw, _, rule) = declarations[variable] ?: continue
            val resolved = CssValues.resolveVars(raw, resolver).trim()
            // Quote-stripped, lowercased form, used only for keyword matches such as "none" or
            // layout names.
            val keyword = resolved.trim('"', '\'').trim().lowercase()
            // Urls and fonts resolve relative to the sheet that declared the rule.
            val resolveUrl = sheets[rule.sheet].resolveUrl

            val spec: ThemeSpec? = when (kind) {
                "cornerRadius" -> CssValues.lengthDp(resolved)?.let { ThemeSpec(cornerRadiusDp = it) }
                "blur" -> (CssValues.blurDp(resolved) ?: CssValues.lengthDp(resolved))
                    ?.let { ThemeSpec(blurDp = it) }
                "panelOpacity" -> number(resolved)?.let { ThemeSpec(panelOpacity = it.coerceIn(0f, 1f)) }
                "font" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    sheets[rule.sheet].resolveFont(source)?.let { ThemeSpec(fontFile = it) }
                }
                "backgroundImage" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    resolveUrl(source)?.let { ThemeSpec(backgroundImage = it) }
                }
                "backgroundGradient" -> CssValues.parseGradient(resolved)?.let { ThemeSpec(backgroundGradient = it) }
                "accentGradient" -> CssValues.parseGradient(resolved)?.let { ThemeSpec(accentGradient = it) }
                "focusGlow" -> (CssValues.blurDp(resolved) ?: CssValues.lengthDp(resolved))
                    ?.takeIf { it >= 0f }
                    ?.let { ThemeSpec(focusGlowDp = it) }
                "cardScale" -> number(resolved)?.takeIf { it > 0f }
                    ?.let { layoutSpec(ThemeLayout(cardScale = it.coerceIn(0.5f, 1.5f))) }
                "libraryLayout" -> keyword.takeIf { it in setOf("grid", "list", "carousel", "row") }
                    ?.let { layoutSpec(ThemeLayout(libraryLayout = it)) }
                "titleAlign" -> when (keyword) {
                    "center", "centre" -> "center"
                    "left", "start" -> "start"
                    else -> null
                }?.let { layoutSpec(ThemeLayout(titleAlign = it)) }
                "titleStroke", "subtitleStroke" -> {
                    val numbers = lengths(resolved)
                    val number = numbers.firstOrNull()
                    val color = CssValues.findColors(resolved).firstOrNull()?.toArgb()
                    val blur = numbers.getOrNull(1)
                    val isTitle = kind == "titleStroke"
                    when {
                        keyword == "none" -> layoutSpec(
                            if (isTitle) ThemeLayout(titleStrokeDp = 0f)
                            else ThemeLayout(subtitleStrokeDp = 0f),
                        )
                        // The first length is the stroke width and the second length is its blur.
                        // "none" forces a width of 0, and a negative width yields nothing.
                        number != null && number >= 0f -> layoutSpec(
                            if (isTitle) {
                                ThemeLayout(
                                    titleStrokeDp = number,
                                    titleStrokeColor = color,
                                    titleStrokeBlurDp = blur,
                                )
                            } else {
                                ThemeLayout(
                                    subtitleStrokeDp = number,
                                    subtitleStrokeColor = color,
                                    subtitleStrokeBlurDp = blur,
                                )
                            },
                        )
                        else -> null
                    }
                }
                "iconCornerRadius" -> size(resolved)?.let { layoutSpec(ThemeLayout(iconCornerRadiusDp = it)) }
                in NESTED_FIELD_KEYS -> toSpec(mapOf(kind to resolved), null, null, null).takeUnless { it.isEmpty }
                "hideBadges" -> flag(resolved)?.let { layoutSpec(ThemeLayout(hideBadges = it)) }
                "hideFooterHints" -> flag(resolved)?.let { layoutSpec(ThemeLayout(hideFooterHints = it)) }
                "shelfWideFirst" -> flag(resolved)?.let { layoutSpec(ThemeLayout(shelfWideFirst = it)) }
                "footerGlyphInvert" -> flag(resolved)?.let { layoutSpec(ThemeLayout(footerGlyphInvert = it)) }
                "shelfRowAnchor", "shelfRowOffset", "shelfTitleOffset" ->
                    toSpec(mapOf(kind to resolved), null, null, null).takeUnless { it.isEmpty }
                "tileFrame", "tileFrameMask", "tileFrameWide", "tileFrameWideMask" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    resolveUrl(source)?.let {
                        frameValues[kind] = it
                        frameRules[kind] = rule.id
                    }
                    // Returns null so the rule is not credited yet. It is credited only after the
                    // loop, if its url made it into a built frame.
                    null
                }
                in FRAME_PART_KEYS -> {
                    // Reflection sub-keys other than the plain, Focused and Fade ones (such as
                    // Blur and Gap) are read as sizes. Those three and every other frame part are
                    // read as plain numbers.
                    val number = if (kind.startsWith("coverReflection") && kind != "coverReflection" &&
                        kind != "coverReflectionFocused" && kind != "coverReflectionFade"
                    ) size(resolved) else number(resolved)
                    number?.takeIf { it.isFinite() }?.let {
                        frameValues[kind] = it.toString()
                        frameRules[kind] = rule.id
                    }
                    // Deferred like the frame urls. The number is kept as a string in frameValues
                    // and parsed back with toFloatOrNull below.
                    null
                }
                "heroImage" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    resolveUrl(source)?.let { layoutSpec(ThemeLayout(heroImage = it)) }
                }
                "gridColumns" -> resolved.toIntOrNull()?.takeIf { it in 1..12 }
                    ?.let { layoutSpec(ThemeLayout(gridColumns = it)) }
                "hideTabCounts", "heroImageTile" -> flag(resolved)
                    ?.let { toSpec(mapOf(kind to if (it) "1" else "0"), null, null, null) }
                in GN_NUMBER_RANGES -> {
                    val (min, max) = GN_NUMBER_RANGES.getValue(kind)
                    // Values below the minimum are dropped, values above it are clamped. With a
                    // range of (0, 10), 12 becomes 10 and -1 is ignored.
                    number(resolved)?.takeIf { it.isFinite() && it >= min }
                        ?.let { toSpec(mapOf(kind to it.coerceAtMost(max).toString()), null, null, null) }
                }
                "shelfHideTitle" -> flag(resolved)?.let { layoutSpec(ThemeLayout(shelfHideTitle = it)) }
                "shelfHideSubtitle" -> flag(resolved)?.let { layoutSpec(ThemeLayout(shelfHideSubtitle = it)) }
                "heroScale" -> number(resolved)?.takeIf { it > 0f }
                    ?.let { layoutSpec(ThemeLayout(heroScale = it.coerceIn(0.5f, 2f))) }
                "cardTilt" -> degrees(resolved)?.let { layoutSpec(ThemeLayout(cardTiltDeg = it.coerceIn(-15f, 15f))) }
                "cardTiltAfter" -> degrees(resolved)
                    ?.let { layoutSpec(ThemeLayout(cardTiltAfterDeg = it.coerceIn(-15f, 15f))) }
                "cardTurn" -> degrees(resolved)?.let { layoutSpec(ThemeLayout(cardTurnDeg = it.coerceIn(-80f, 80f))) }
                "cardTurnAfter" -> degrees(resolved)
                    ?.let { layoutSpec(ThemeLayout(cardTurnAfterDeg = it.coerceIn(-80f, 80f))) }
                "cardTurnPerspective" -> CssValues.lengthDp(resolved)?.takeIf { it > 0f }
                    ?.let { layoutSpec(ThemeLayout(cardTurnPerspectiveDp = it)) }
                "cardFocusedFlat" -> flag(resolved)?.let { layoutSpec(ThemeLayout(cardFocusedFlat = it)) }
                "cardCornerRadius" -> CssValues.lengthDp(resolved)?.takeIf { it >= 0f }
                    ?.let { layoutSpec(ThemeLayout(cardCornerRadiusDp = it)) }
                else -> color(resolved)?.let { colorSpec(kind, it) }
            }

            // A rule counts as used only when its value parsed into a spec. Unparseable values
            // leave the theme unchanged.
            if (spec != null) {
                language = language.overlay(spec)
                usedRules.add(rule.id)
            }
        }

        // A reflection exists only when the base opacity was given. Missing parts default to blur
        // 0, fade 1 and gap 0, and the focused opacity stays null.
        val reflection = frameValues["coverReflection"]?.toFloatOrNull()?.let { opacity ->
            ThemeReflection(
                opacity.coerceIn(0f, 1f),
                frameValues["coverReflectionFocused"]?.toFloatOrNull()?.coerceIn(0f, 1f),
                frameValues["coverReflectionBlur"]?.toFloatOrNull()?.coerceAtLeast(0f) ?: 0f,
                frameValues["coverReflectionFade"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f,
                frameValues["coverReflectionGap"]?.toFloatOrNull() ?: 0f,
            )
        }
        val tileFrames = frame("tileFrame")?.let { listOf(it) }
        val tileFrameWide = frame("tileFrameWide")
        val layout = ThemeLayout(tileFrames = tileFrames, tileFrameWide = tileFrameWide, coverReflection = reflection)
        // With no frame and no reflection, none of the collected frame rules are credited.
        if (!layout.isEmpty()) {
            language = language.overlay(layoutSpec(layout))
            // Credit only the rules whose values ended up in the frame or reflection.
            for ((key, ruleId) in frameRules) {
                val applied = when {
                    // The wide check must come first: "tileFrameWide" keys also start with
                    // "tileFrame", so swapping these branches would credit wide-frame rules
                    // whenever the normal frame exists.
                    key.startsWith("tileFrameWide") -> layout.tileFrameWide != null
                    key.startsWith("tileFrame") -> layout.tileFrames != null
                    else -> reflection != null
                }
                if (applied) {
                    usedRules.add(ruleId)
                }
            }
        }
        return language to usedRules
    }

    // Looks up a key and yields the first element of its triple, or null when the key is absent.
    private fun firstOf(map: Map<String, Triple<String, *, *>>, key: String): String? = map[key]?.first

    // Builds a tile frame from "<name>", "<name>Mask" and "<name>Inset*" entries; null when "<name>" is missing.
    private fun frame(map: HashMap<String, String>, s: String): ThemeTileFrame? =
        map[s]?.let { image ->
            fun f(suffix: String): Float? = map[s + suffix]?.toFloatOrNull()
            ThemeTileFrame(
                image,
                map[s + "Mask"],
                f("InsetLeft") ?: 0f,
                f("InsetTop") ?: 0f,
                f("InsetWidth") ?: 1f,
                f("InsetHeight") ?: 1f,
            )
        }

    // Maps a colour slot name to a spec that only sets that slot.
    private fun colorSpec(key: String, color: Int): ThemeSpec = when (key) {
        "surfaceVariant" -> ThemeSpec(surfaceVariant = color)
        "surface" -> ThemeSpec(surface = color)
        "button" -> ThemeSpec(button = color)
        "background" -> ThemeSpec(background = color)
        "outline" -> ThemeSpec(outline = color)
        "textMuted" -> ThemeSpec(textMuted = color)
        "onMenu" -> ThemeSpec(onMenu = color)
        "toggle" -> ThemeSpec(toggle = color)
        "primary" -> ThemeSpec(primary = color)
        "bar" -> ThemeSpec(bar = color)
        "card" -> ThemeSpec(card = color)
        "menu" -> ThemeSpec(menu = color)
        "text" -> ThemeSpec(text = color)
        "focus" -> ThemeSpec(focus = color)
        "onButton" -> ThemeSpec(onButton = color)
        "onPrimary" -> ThemeSpec(onPrimary = color)
        else -> ThemeSpec.EMPTY
    }

    // =========================================================================================================================================
    private class Cand(
        val value: String,
        var weight: Double,
        val rid: Int,
        val selector: String,
        val property: String,
        val important: Boolean,
        var tier: Int,
    )

    private class Cands {
        private val byKey = HashMap<String, ArrayList<Cand>>()

        fun add(
            key: String,
            value: String,
            weight: Double,
            rid: Int,
            selector: String,
            property: String,
            important: Boolean,
            tier: Int = 0,
        ) {
            val list = byKey.getOrPut(key) { ArrayList() }
            // The same rule giving the same value again is merged, keeping the higher weight and
            // tier, so it is never counted twice.
            val dup = list.firstOrNull { it.rid == rid && it.value == value }
            if (dup != null) {
                if (weight > dup.weight) dup.weight = weight
                if (tier > dup.tier) dup.tier = tier
                return
            }
            // A later rule with the same selector and property replaces earlier rules' differing
            // values, unless the earlier one is !important and this one is not.
            list.removeAll {
                it.selector == selector &&
                    it.property == property &&
                    it.rid != rid &&
                    it.value != value &&
                    (!it.important || important)
            }
            list.add(Cand(value, weight, rid, selector, property, important, tier))
        }

        /** Every key that has candidates. */
        fun keys(): Set<String> = byKey.keys

        fun pick(key: String): Picked? {
            val list = byKey[key] ?: return null
            if (list.isEmpty()) return null
            // Only candidates in the highest tier compete, and lower tiers are ignored even with
            // larger weights.
            val topTier = list.maxOf { it.tier }
            val tiered = list.filter { it.tier == topTier }
            val score = LinkedHashMap<String, Double>()
            // Weights are summed per value. The i * 1e-6 term breaks ties toward later entries:
            // A(1.0) at index 0 and B(1.0) at index 1 score 1.0 and 1.000001, so B wins.
            tiered.forEachIndexed { i, it -> score[it.value] = (score[it.value] ?: 0.0) + it.weight + i * 1e-6 }
            val top = score.maxBy { it.value }
            // Records every rule that backed the winning value within the top tier.
            val rids = tiered.filter { it.value == top.key }.map { it.rid }.toSet()
            return Picked(top.key, top.value, rids)
        }
    }

    private class Picked(val value: String, val score: Double, val rids: Set<Int>)
    // =========================================================================================================================================

    private class FrameSel(val wide: Boolean, val image: Boolean, val nth: Pair<Int, Int>?) {
        private val decls = HashMap<String, Pair<String, Boolean>>()
        val rids = HashSet<Int>()

        fun put(prop: String, value: String, important: Boolean) {
            val cur = decls[prop]
            // An !important value is replaced only by another !important one. Among equals, the
            // last put wins.
            if (cur == null || important || !cur.second) decls[prop] = value to important
        }

        fun get(prop: String): String? = decls[prop]?.first
    }

    private enum class TileSlot { BASE, AFTER, FOCUSED }

    // =========================================================================================================================================

    private interface Bg {
        object None : Bg

        data class Color(val color: Rgba) : Bg

        data class Image(val url: String?) : Bg

        data class Gradient(val colors: List<Rgba>, val baseLayer: Boolean) : Bg

        object Unknown : Bg
    }

    private class Extras {
        val frames = LinkedHashMap<String, FrameSel>()
        var boxGap: Double? = null
        var boxMask: ThemeGradient? = null
        val home = EnumMap<HomeRowGeometry.Part, LinkedHashMap<String, HomeRowGeometry.Decl>>(HomeRowGeometry.Part::class.java)
        val homeRids = HashSet<Int>()
        var heroContainerOpacity: Pair<Any?, Any?>? = null
        val rids = HashMap<String, HashSet<Int>>()
        val emitted = HashSet<Int>()

        fun homeDecl(part: HomeRowGeometry.Part, prop: String, value: String, important: Boolean, rid: Int) {
            // Padding and margin shorthands keep only their vertical sides. "4px 8px 12px" gives
            // top 4px and bottom 12px, while "4px 8px" gives 4px for both.
            val decls = if (prop == "padding" || prop == "margin") {
                val vals = CssValues.splitTop(value.trim(), ' ').map { it.trim() }.filter { it.isNotEmpty() }
                // An empty shorthand records nothing, not even the rule id.
                val first = vals.getOrNull(0) ?: return
                val second = if (vals.size >= 3) vals[2] else first
                listOf("$prop-top" to first, "$prop-bottom" to second)
            } else listOf(prop to value)

            val m = home.getOrPut(part) { LinkedHashMap() }
            for ((k, v) in decls) {
                val cur = m[k]

                // The same !important precedence as FrameSel.put applies here, per expanded
                // property.
                if (cur == null || important || !cur.important) m[k] = HomeRowGeometry.Decl(v, important)
            }
            homeRids.add(rid)
        }

        fun note(key: String, rid: Int) {
            rids.getOrPut(key) { HashSet() }.add(rid)
        }
    }

    private class BadgeState { val rids = HashSet<Int>(); var hard = false; var soft = false; var focusShow = false }

    private class SubjectInfo(
        val names: List<Pair<String, SteamClassMap.How>>,
        val base: RoleMatch?,
        val focus: Boolean,
        val pseudoEl: Boolean,
        val weakFocus: Boolean,
        val onState: Boolean,
        val inMenu: Boolean,
        val layout: LayoutMatch?,
        val anyFocus: Boolean,
        val disabled: Boolean,
    )

    // ---------- Entry ----------

    /**
     * Translates [sheets], in cascade order, into one spec: the `--gn-*` variables set on the
     * whole page, over what the rules on Steam's classes (read through [map]) style. The result
     * counts every rule and the rules that reached the spec; its default layout is the library
     * layout the applied rules style ("row" for the home shelf, else "grid" for the library grid).
     */
    fun translate(sheets: List<SourceSheet>, map: SteamClassMap): TranslationResult {
        // Every rule gets an id in cascade order, so later rules win ties in [Cands].
        val rules = ArrayList<Rule>()
        sheets.forEachIndexed { index, source ->
            for (rule in source.sheet.rules) rules += Rule(rule, index, rules.size)
        }

        // Custom properties set on the whole page feed the --gn-* fields ([declarations]) and
        // every rule's var() lookups ([triples]: value, selector, "!" when important). Those set
        // elsewhere only fill var() gaps ([others]).
        val declarations = HashMap<String, Triple<String, String, Rule>>()
        val triples = HashMap<String, Triple<String, String, String>>()
        val others = HashMap<String, String>()
        for (rr in rules) {
            val global = rr.rule.selectors.firstOrNull { it.trim() in GLOBAL_SELECTORS }
            for (d in rr.rule.decls) {
                if (!d.property.startsWith("--")) continue
                if (global == null) {
                    others[d.property] = d.value
                    continue
                }
                // As in the cascade: a later value wins unless only the held one is !important.
                val held = triples[d.property]
                if (held == null || d.important || held.third != "!") {
                    triples[d.property] = Triple(d.value, global, if (d.important) "!" else "")
                    declarations[d.property] = Triple(d.value, global, rr)
                }
            }
        }
        val (gn, gnRules) = gnSpec(declarations, sheets)

        val cands = Cands()
        val extras = Extras()
        val badges = BadgeState()
        val footerHidden = HashSet<Int>()
        // font-family values of page and text rules, last one last.
        val families = ArrayList<Pair<String, Rule>>()

        // Steam's palette variables on the whole page stand for theme colours; rules on classes
        // (tier 1) win over them.
        for ((token, keys) in SteamClassRoles.STEAM_VAR_TOKENS) {
            val held = triples[token] ?: continue
            val rr = declarations.getValue(token).third
            val value = CssValues.resolveVars(held.first, { lookupGlobal(triples, others, it) }).trim()
            for (key in keys) {
                val v = when (key) {
                    "cornerRadius" -> CssValues.lengthDp(value)?.let { fmt(it.toDouble()) }
                    "backgroundGradient" -> value.takeIf { CssValues.parseGradient(it) != null }
                    else -> value.takeIf { color(it) != null }
                } ?: continue
                cands.add(key, v, 1.0, rr.id, held.second, token, held.third == "!")
            }
        }

        for (rr in rules) {
            val source = sheets[rr.sheet]
            val lookup = lookupFor(triples, others, rr.rule)
            val decls = rr.rule.decls.filter { !it.property.startsWith("--") }
                .map { it.property.lowercase(Locale.ROOT) to CssValues.resolveVars(it.value, lookup).trim() }
            for (sub in rr.rule.selectors) {
                val glob = sub.trim() in GLOBAL_SELECTORS
                val info = subjectInfo(sub, map) ?: continue
                for (d in rr.rule.decls) {
                    if (d.property.startsWith("--")) continue
                    val prop = d.property.lowercase(Locale.ROOT)
                    val value = CssValues.resolveVars(d.value, lookup).trim()
                    // A var() nothing defines leaves the value unusable.
                    if (value.contains("var(", ignoreCase = true)) continue
                    if (glob) {
                        pageDecl(cands, rr, sub, prop, d, value, source, info, families)
                    } else {
                        roleDecl(cands, rr, sub, prop, d, value, source, info, families)
                    }
                    layoutDecl(info, sub, prop, value, d.important, rr, cands, map, badges, footerHidden)
                    shelfDecl(info, sub, prop, value, d.important, rr, cands, map, extras)
                    extrasDecl(info, sub, prop, value, d.important, rr, cands, decls, map, false, info.focus, source, extras)
                    if (prop in TYPE_PROPS) typeDecl(sub, info, prop, value, false, rr, cands, map)
                }
            }
        }

        // The picked value of every key, and the rules that gave it.
        val values = LinkedHashMap<String, String>()
        val rids = HashMap<String, MutableSet<Int>>()
        for (key in cands.keys()) {
            val picked = cands.pick(key) ?: continue
            values[key] = picked.value
            rids[key] = picked.rids.toMutableSet()
        }
        homePlacement(extras, values, rids)
        extras.heroContainerOpacity?.let { (opacity, rid) ->
            if ("heroOpacity" !in values && opacity is Double && rid is Int) {
                values["heroOpacity"] = fmt(opacity.coerceIn(0.0, 1.0))
                rids["heroOpacity"] = mutableSetOf(rid)
            }
        }
        // Badges count as hidden when a rule hides them and no focus rule shows them again.
        val hideBadges = if ((badges.hard || badges.soft) && !badges.focusShow) true else null
        val hideFooterHints = if (footerHidden.isNotEmpty()) true else null
        val font = themeFont(families, sheets)

        val steam = toSpec(values, font?.first, hideBadges, hideFooterHints)
        // The theme's own --gn-* variables state its intent directly, so they win.
        val spec = withExtras(steam.overlay(gn), extras)

        // A rule counts as applied when a field it gave is set in the spec.
        val applied = HashSet<Int>(gnRules)
        val fields = fieldsOf(steam).toSet()
        for ((key, ids) in rids) if (fieldOfKey(key) in fields) applied += ids
        applied += extras.emitted
        if (hideBadges != null) applied += badges.rids
        applied += footerHidden
        font?.second?.let { applied += it }

        val appliedRules = rules.filter { it.id in applied }
        val names = appliedRules.flatMap { rr -> rr.rule.selectors.flatMap { selectorNames(it, map) } }
        val defaultLayout = when {
            names.any { n -> HOME_MODULES.any { n.startsWith(it) } } -> "row"
            names.any { n -> GRID_MODULES.any { n.startsWith(it) } } -> "grid"
            else -> null
        }
        return TranslationResult(spec, rules.size, appliedRules.size, defaultLayout)
    }

    /** A declaration on the whole page: its background and text colour, and its font. */
    private fun pageDecl(
        c: Cands, rr: Rule, sub: String, prop: String, d: CssDecl, value: String,
        source: SourceSheet, info: SubjectInfo, families: MutableList<Pair<String, Rule>>,
    ) {
        val weight = 1.0 + if (d.important) 0.5 else 0.0
        when (prop) {
            in BG_PROPS -> backgroundDecl(c, rr, sub, prop, d, value, source, "background", weight, 0)
            "color" -> color(value)?.let { translateAdd(c, rr, sub, prop, d, "text", value, weight) }
            "font-family" -> families += value to rr
            "text-transform" -> if (upperKind(info, true) == "global") {
                translateAdd(c, rr, sub, prop, d, "textCase", value.lowercase(Locale.ROOT), weight)
            }
        }
    }

    /**
     * A declaration on a Steam class: the colour of the part its role stands for. Focus and hover
     * states give the focus colour instead; pseudo-elements and disabled states give nothing.
     */
    private fun roleDecl(
        c: Cands, rr: Rule, sub: String, prop: String, d: CssDecl, value: String,
        source: SourceSheet, info: SubjectInfo, families: MutableList<Pair<String, Rule>>,
    ) {
        val base = info.base ?: return
        if (info.pseudoEl || info.disabled) return
        val weight = base.priority + if (d.important) 0.5 else 0.0
        if (info.focus) {
            val focus = when (prop) {
                in BG_PROPS -> bgParts(value).second?.takeIf { it.a > 0.0 }?.toHex()
                in LINE_PROPS -> CssValues.findColors(value).firstOrNull()?.takeIf { it.a > 0.0 }?.toHex()
                else -> null
            }
            focus?.let { translateAdd(c, rr, sub, prop, d, "focus", it, weight, 1) }
            return
        }
        val role = base.role
        when (prop) {
            in BG_PROPS -> {
                val key = when (role) {
                    SteamRole.PAGE_BACKGROUND -> "background"
                    SteamRole.PANEL -> "surface"
                    SteamRole.HEADER, SteamRole.FOOTER -> "bar"
                    SteamRole.CARD -> "card"
                    SteamRole.NAV_ITEM, SteamRole.CONTROL -> "surfaceVariant"
                    SteamRole.MENU -> "menu"
                    SteamRole.BUTTON -> "button"
                    SteamRole.BUTTON_PRIMARY -> "primary"
                    SteamRole.ACCENT -> if (accentKind(base.readable) == "toggle") "toggle" else "primary"
                    SteamRole.DIVIDER -> "outline"
                    else -> null
                } ?: return
                backgroundDecl(c, rr, sub, prop, d, value, source, key, weight, 1)
            }
            "color" -> {
                val key = when (role) {
                    SteamRole.TEXT -> "text"
                    SteamRole.TEXT_MUTED -> "textMuted"
                    SteamRole.ON_PRIMARY_TEXT, SteamRole.BUTTON_PRIMARY -> "onPrimary"
                    SteamRole.BUTTON -> "onButton"
                    SteamRole.MENU, SteamRole.MENU_ITEM -> "onMenu"
                    else -> null
                } ?: return
                if (color(value) != null) translateAdd(c, rr, sub, prop, d, key, value, weight, 1)
            }
            "font-family" -> if (role == SteamRole.TEXT) families += value to rr
            in LINE_PROPS -> if (role == SteamRole.DIVIDER) {
                CssValues.findColors(value).firstOrNull()?.let {
                    translateAdd(c, rr, sub, prop, d, "outline", it.toHex(), weight, 1)
                }
            }
        }
    }

    /**
     * A background value: its leading colour under [key]; on the page also its image and
     * gradient.
     */
    private fun backgroundDecl(
        c: Cands, rr: Rule, sub: String, prop: String, d: CssDecl, value: String,
        source: SourceSheet, key: String, weight: Double, tier: Int,
    ) {
        val (bg, leading) = bgParts(value)
        val page = key == "background"
        when (bg) {
            is Bg.Image -> if (page) {
                bg.url?.let { source.resolveUrl(it) }?.let { translateAdd(c, rr, sub, prop, d, "backgroundImage", it, weight, tier) }
            }
            is Bg.Gradient -> if (page) translateAdd(c, rr, sub, prop, d, "backgroundGradient", value, weight, tier)
            else -> {}
        }
        leading?.takeIf { it.a > 0.0 }?.let { translateAdd(c, rr, sub, prop, d, key, it.toHex(), weight, tier) }
    }

    /**
     * The library boxes a rule lays out: tile transforms, hidden badges and footer hints, and
     * the hero's filter.
     */
    private fun layoutDecl(
        info: SubjectInfo, sub: String, prop: String, value: String, important: Boolean,
        rr: Rule, c: Cands, map: SteamClassMap, badges: BadgeState, footerHidden: MutableSet<Int>,
    ) {
        val layout = info.layout ?: return
        if (info.pseudoEl) return
        val low = value.lowercase(Locale.ROOT)
        val hides = prop == "display" && low == "none" ||
            prop == "visibility" && (low == "hidden" || low == "collapse")
        val fades = prop == "opacity" && fraction(low)?.let { it <= 0.0 } == true
        when (layout.role) {
            LayoutRole.TILE -> if (prop == "transform" && !notALibraryTile(sub, info, false, map)) {
                tiltDecl(layout, sub, value, !selectsSomeTiles(sub), rr, c, map)
            }
            LayoutRole.BADGE -> when {
                // A focus rule that shows the badges again keeps them.
                info.anyFocus -> if (!hides && !fades && (prop == "display" || prop == "visibility" || prop == "opacity")) {
                    badges.focusShow = true
                }
                hides -> { badges.hard = true; badges.rids += rr.id }
                fades -> { badges.soft = true; badges.rids += rr.id }
            }
            LayoutRole.FOOTER -> if (hides && !info.anyFocus) footerHidden += rr.id
            LayoutRole.HOME_HERO -> if (prop == "filter" && !info.anyFocus) {
                val weight = 3.0 + if (important) 0.5 else 0.0
                for ((key, v) in heroFilter(value)) layoutDeclAdd(c, weight, rr, sub, prop, important, key, v)
            }
            else -> {}
        }
    }

    /**
     * The theme's font: the last font-family whose first family is not one of Steam's own, taken
     * from the first `@font-face` of that family (in [RemoteFonts.FACE_ORDER]) whose source
     * resolves. The path, with the rule that named the family.
     */
    private fun themeFont(families: List<Pair<String, Rule>>, sheets: List<SourceSheet>): Pair<String, Int>? {
        val (value, rr) = families.lastOrNull() ?: return null
        val family = CssValues.splitTop(value, ',').firstOrNull()?.trim()?.trim('"', '\'') ?: return null
        if (family.lowercase(Locale.ROOT) in STEAM_DEFAULT_FONTS) return null
        val faces = sheets.indices.flatMap { index ->
            sheets[index].sheet.fontFaces.filter { face ->
                face.lastOrNull { it.property.equals("font-family", true) }?.value
                    ?.trim()?.trim('"', '\'')?.equals(family, true) == true
            }.map { index to it }
        }.sortedWith(::compareFaceOrder)
        for ((index, face) in faces) {
            for (src in RemoteFonts.sources(face)) {
                sheets[index].resolveFont(src)?.let { return it to rr.id }
            }
        }
        return null
    }

    /**
     * Which tiles a selector styles: the focused tile, the tiles after it (a focus state before a
     * `~`/`+` combinator), or every tile at rest; null when it styles no tile.
     */
    private fun tileSlot(selector: String, map: SteamClassMap): TileSlot? {
        val parts = selectorParts(NOT_RE.replace(selector, ""))
        if (parts.isEmpty()) return null
        val tileAt = parts.indexOfLast { (_, compound) ->
            classesOf(map, compound).any { SteamClassRoles.layoutRoleOf(it)?.role == LayoutRole.TILE }
        }
        // A row item directly under the scroll container is a tile too.
        if (tileAt < 0 && !isRowItem(selector)) return null
        val subject = if (tileAt < 0) parts.lastIndex else tileAt
        for (i in 1..subject) {
            val sibling = parts[i].first == '~' || parts[i].first == '+'
            if (sibling && parts.take(i).any { isFocusCompound(it.second, map) }) return TileSlot.AFTER
        }
        return if (parts.any { isFocusCompound(it.second, map) }) TileSlot.FOCUSED else TileSlot.BASE
    }
}
