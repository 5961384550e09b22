package app.jalmetra.theme

/**
 * Translates Steam-style skin CSS into JalmeTra theme settings.
 *
 * CSS custom properties named `--gn-*` map directly onto theme fields through
 * [GN_VARIABLES].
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
}
