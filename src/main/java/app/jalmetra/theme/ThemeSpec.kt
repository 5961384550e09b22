/*
 * Holds one layer of theme settings and folds layers into a single effective theme. Calling
 * base.overlay(top) builds a new spec where each color, size, font and image comes from top when
 * top sets it and from base otherwise. Gradients and panelFill are swapped whole, while nested
 * sections such as header, controls or motion are merged with their own overlay through merge.
 * Neither input is changed, so applying layers in order, lowest first, lets the last layer that
 * sets a field win.
 */
package app.jalmetra.theme

/**
 * A partial visual theme. Every field is nullable so themes overlay: a later theme
 * only overrides the fields it sets. Color fields are ARGB ints or null.
 */
data class ThemeSpec(
    val background: Int? = null,
    val surface: Int? = null,
    val surfaceVariant: Int? = null,
    val primary: Int? = null,
    val onPrimary: Int? = null,
    val text: Int? = null,
    val textMuted: Int? = null,
    val outline: Int? = null,
    val focus: Int? = null,
    val bar: Int? = null,
    val cornerRadiusDp: Float? = null,
    val fontFile: String? = null,
    val backgroundImage: String? = null,
    val backgroundGradient: ThemeGradient? = null,
    val panelOpacity: Float? = null,
    val blurDp: Float? = null,
    val card: Int? = null,
    val button: Int? = null,
    val onButton: Int? = null,
    val toggle: Int? = null,
    val menu: Int? = null,
    val onMenu: Int? = null,
    val accentGradient: ThemeGradient? = null,
    val focusGlowDp: Float? = null,
    val layout: ThemeLayout? = null,
    val header: ThemeBar? = null,
    val footer: ThemeBar? = null,
    val textRoles: ThemeTextRoles? = null,
    val controls: ThemeControls? = null,
    val focusStyle: ThemeFocus? = null,
    val menuStyle: ThemeMenu? = null,
    val panelFill: ThemeFill? = null,
    val typography: ThemeTypography? = null,
    val hero: ThemeHero? = null,
    val motion: ThemeMotion? = null,
) {
    /**
     * Uses data-class equality with EMPTY, so it is true only when every field is null; a nested
     * section that is present but has nothing set still makes this false.
     */
    val isEmpty: Boolean get() = this == EMPTY

    /** Apply [top] over this, keeping our value when [top] leaves a field null. */
    fun overlay(top: ThemeSpec): ThemeSpec = ThemeSpec(
        background = top.background ?: background,
        surface = top.surface ?: surface,
        surfaceVariant = top.surfaceVariant ?: surfaceVariant,
        primary = top.primary ?: primary,
        onPrimary = top.onPrimary ?: onPrimary,
        text = top.text ?: text,
        textMuted = top.textMuted ?: textMuted,
        outline = top.outline ?: outline,
        focus = top.focus ?: focus,
        bar = top.bar ?: bar,
        cornerRadiusDp = top.cornerRadiusDp ?: cornerRadiusDp,
        fontFile = top.fontFile ?: fontFile,
        backgroundImage = top.backgroundImage ?: backgroundImage,
        backgroundGradient = top.backgroundGradient ?: backgroundGradient,
        panelOpacity = top.panelOpacity ?: panelOpacity,
        blurDp = top.blurDp ?: blurDp,
        card = top.card ?: card,
        button = top.button ?: button,
        onButton = top.onButton ?: onButton,
        toggle = top.toggle ?: toggle,
        menu = top.menu ?: menu,
        onMenu = top.onMenu ?: onMenu,
        accentGradient = top.accentGradient ?: accentGradient,
        focusGlowDp = top.focusGlowDp ?: focusGlowDp,
        layout = top.layout?.let { layout?.overlay(it) ?: it } ?: layout,
        header = merge(header, top.header) { a, b -> a.overlay(b) },
        footer = merge(footer, top.footer) { a, b -> a.overlay(b) },
        textRoles = merge(textRoles, top.textRoles) { a, b -> a.overlay(b) },
        controls = merge(controls, top.controls) { a, b -> a.overlay(b) },
        focusStyle = merge(focusStyle, top.focusStyle) { a, b -> a.overlay(b) },
        menuStyle = merge(menuStyle, top.menuStyle) { a, b -> a.overlay(b) },
        panelFill = top.panelFill ?: panelFill,
        typography = merge(typography, top.typography) { a, b -> a.overlay(b) },
        hero = merge(hero, top.hero) { a, b -> a.overlay(b) },
        motion = merge(motion, top.motion) { a, b -> a.overlay(b) },
    )

    /** Names of the fields this theme actually sets. */
    fun setFields(): List<String> = buildList {
        // Checks the fields in declaration order, so the list comes out in that order; an empty
        // theme gives an empty list.
        if (background != null) add("background")
        if (surface != null) add("surface")
        if (surfaceVariant != null) add("surfaceVariant")
        if (primary != null) add("primary")
        if (onPrimary != null) add("onPrimary")
        if (text != null) add("text")
        if (textMuted != null) add("textMuted")
        if (outline != null) add("outline")
        if (focus != null) add("focus")
        if (bar != null) add("bar")
        // The label drops the unit suffix from the property name, as do font, blur and focusGlow
        // below, so callers matching on these names must use the short forms.
        if (cornerRadiusDp != null) add("cornerRadius")
        if (fontFile != null) add("font")
        if (backgroundImage != null) add("backgroundImage")
        if (backgroundGradient != null) add("backgroundGradient")
        if (panelOpacity != null) add("panelOpacity")
        if (blurDp != null) add("blur")
        if (card != null) add("card")
        if (button != null) add("button")
        if (onButton != null) add("onButton")
        if (toggle != null) add("toggle")
        if (menu != null) add("menu")
        if (onMenu != null) add("onMenu")
        if (accentGradient != null) add("accentGradient")
        if (focusGlowDp != null) add("focusGlow")
        // Nested sections are listed only when they report something set, so a present but empty
        // section is left out even though it makes isEmpty false.
        if (layout?.isEmpty() == false) add("layout")
        if (header?.isEmpty == false) add("header")
        if (footer?.isEmpty == false) add("footer")
        if (textRoles?.isEmpty == false) add("textRoles")
        if (controls?.isEmpty == false) add("controls")
        if (focusStyle?.isEmpty == false) add("focusStyle")
        if (menuStyle?.isEmpty() == false) add("menuStyle")
        if (panelFill?.isEmpty == false) add("panelFill")
        if (typography?.isEmpty == false) add("typography")
        if (hero?.isEmpty == false) add("hero")
        if (motion?.isEmpty() == false) add("motion")
    }

    companion object {
        /**
         * The all-null spec is the neutral layer: EMPTY.overlay(t) and t.overlay(EMPTY) both give
         * a spec equal to t, which is also the comparison target for isEmpty.
         */
        val EMPTY = ThemeSpec()

        /**
         * Combines one nested section from two layers, with a as the lower layer and b as the
         * upper, and passes f the pair in that order so f can let b override a.
         */
        private fun <T : Any> merge(a: T?, b: T?, f: (T, T) -> T): T? =
            when {
                // An unset upper section keeps the lower one as it is, for example a base header
                // survives a top layer that sets only colors; both null gives null.
                b == null -> a
                // Only the upper section is set here, so it is used whole with no merge step.
                a == null -> b
                else -> f(a, b)
            }
    }
}
