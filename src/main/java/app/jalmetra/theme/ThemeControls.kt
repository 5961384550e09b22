package app.jalmetra.theme

/**
 * Control styling: switch track and thumb, slider, buttons (fill, focus fill, focus content
 * colour, underline) and tabs. Colours are ARGB ints; every field is optional so controls
 * overlay field by field like the other spec sections.
 */
data class ThemeControls(
    val toggleOn: ThemeFill? = null,
    val toggleOff: Int? = null,
    val thumbOn: Int? = null,
    val thumbOff: Int? = null,
    val sliderTrack: Int? = null,
    val sliderThumb: Int? = null,
    val buttonFill: ThemeFill? = null,
    val buttonFocusFill: ThemeFill? = null,
    val onButtonFocus: Int? = null,
    val buttonUnderlineColor: Int? = null,
    val buttonUnderlineDp: Float? = null,
    val tabFill: Int? = null,
    val onTab: Int? = null,
) {
    /** True only when every field is null. */
    val isEmpty: Boolean get() = this == ThemeControls()

    /** Non-null fields of [top] win; a null in [top] keeps this one's value. */
    fun overlay(top: ThemeControls): ThemeControls = ThemeControls(
        toggleOn = top.toggleOn ?: toggleOn,
        toggleOff = top.toggleOff ?: toggleOff,
        thumbOn = top.thumbOn ?: thumbOn,
        thumbOff = top.thumbOff ?: thumbOff,
        sliderTrack = top.sliderTrack ?: sliderTrack,
        sliderThumb = top.sliderThumb ?: sliderThumb,
        buttonFill = top.buttonFill ?: buttonFill,
        buttonFocusFill = top.buttonFocusFill ?: buttonFocusFill,
        onButtonFocus = top.onButtonFocus ?: onButtonFocus,
        buttonUnderlineColor = top.buttonUnderlineColor ?: buttonUnderlineColor,
        buttonUnderlineDp = top.buttonUnderlineDp ?: buttonUnderlineDp,
        tabFill = top.tabFill ?: tabFill,
        onTab = top.onTab ?: onTab,
    )
}
