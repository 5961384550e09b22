package app.jalmetra.theme

/**
 * Library and global styling a theme can own: the library dimensions and the styling choices that
 * aren't colours.
 *
 * Every field is nullable: a field left unset defers to whatever lies beneath it, so layouts can be
 * stacked with [overlay].
 *
 * @property cardScale the tile's rendered size (× the built-in width).
 * @property libraryLayout the launcher's home layout, by the id the layout dropdown uses.
 * @property titleAlign where the hero title sits.
 * @property titleStrokeDp / [titleStrokeColor] / [titleStrokeBlurDp] the hero title's stroke.
 * @property subtitleStrokeDp / [subtitleStrokeColor] / [subtitleStrokeBlurDp] an optional second
 * stroke for the hero subtitle.
 * @property hideBadges true to hide the badges on every tile.
 * @property hideFooterHints true to hide the footer hints.
 * @property heroScale the hero title's rendered size (× the built-in),
 * [cardCornerRadiusDp]/[iconCornerRadiusDp] the tile shapes.
 * @property heroImage the hero backdrop image.
 */
data class ThemeLayout(
    val cardScale: Float? = null,
    val libraryLayout: String? = null,
    val titleAlign: String? = null,
    val titleStrokeDp: Float? = null,
    val titleStrokeColor: Int? = null,
    val hideBadges: Boolean? = null,
    val hideFooterHints: Boolean? = null,
    val heroScale: Float? = null,

    /** The tile's resting tilt in degrees. */
    val cardTiltDeg: Float? = null,
    val cardCornerRadiusDp: Float? = null,
    val iconCornerRadiusDp: Float? = null,
    /** The blur radius (dp) of the hero title's stroke. */
    val titleStrokeBlurDp: Float? = null,

    // ── Second stroke (hero subtitle only) ──────────────────────────
    /** Width (dp) of the hero subtitle's second stroke. */
    val subtitleStrokeDp: Float? = null,
    val subtitleStrokeColor: Int? = null,
    /** Blur radius (dp) of the subtitle's second stroke. */
    val subtitleStrokeBlurDp: Float? = null,

    // ── Shelf ──────────────────────────────────────────────────────
    /** Shelf mode: make the first card wide. */
    val shelfWideFirst: Boolean? = null,
    /** True to invert the footer's D-pad glyphs. */
    val footerGlyphInvert: Boolean? = null,
    /** Where on the screen the shelf's card row is anchored. */
    val shelfRowAnchor: Float? = null,
    /** Shelf mode: offset of the card row in px. */
    val shelfRowOffsetPx: Float? = null,
    /** Shelf mode: offset of the focused card's title in px. */
    val shelfTitleOffsetPx: Float? = null,
    /** Shelf mode: hide the focused card's title line. */
    val shelfHideTitle: Boolean? = null,
    /** Shelf mode: hide the focused card's subtitle line. */
    val shelfHideSubtitle: Boolean? = null,

    // ── Card motion ────────────────────────────────────────────────
    /** Tilt in degrees of the cards after the focused one. */
    val cardTiltAfterDeg: Float? = null,
    /** Turn in degrees of the cards. */
    val cardTurnDeg: Float? = null,
    /** Turn in degrees of the cards after the focused one. */
    val cardTurnAfterDeg: Float? = null,
    /** Perspective distance (dp) used for the card turn. */
    val cardTurnPerspectiveDp: Float? = null,
    /** True to draw the focused card without tilt or turn. */
    val cardFocusedFlat: Boolean? = null,

    // ── Tile frames ────────────────────────────────────────────────
    /** Frames drawn around the tiles. */
    val tileFrames: List<ThemeTileFrame>? = null,
    /** Frame drawn around wide tiles. */
    val tileFrameWide: ThemeTileFrame? = null,

    // ── Cover FX ───────────────────────────────────────────────────
    /** The cover's reflection, or `null` to leave it off. */
    val coverReflection: ThemeReflection? = null,
    /** Unfocused cards' brightness. */
    val cardRestBrightness: Float? = null,
    /** Unfocused cards' saturation. */
    val cardRestSaturation: Float? = null,
    /** Focused-card scale override. */
    val cardFocusedScale: Float? = null,

    // ── Grid layout ────────────────────────────────────────────────
    /** Cards per row. */
    val gridColumns: Int? = null,
    /** Each card's width÷height. */
    val gridTileAspect: Float? = null,

    // ── Uninstalled covers ─────────────────────────────────────────
    /** The saturation an uninstalled cover draws at. */
    val uninstalledSaturation: Float? = null,
    /** The opacity an uninstalled cover draws at. */
    val uninstalledOpacity: Float? = null,
    /** Library tabs drop their counts. */
    val hideTabCounts: Boolean? = null,
    val heroImage: String? = null,

    /** True to tile the hero image instead of fitting it once. */
    val heroImageTile: Boolean? = null,
    /** Multiplier on the hero image draw size. */
    val heroImageScale: Float? = null,
    /** Hero height as a fraction of the visible body. */
    val heroHeightFraction: Float? = null,

    /** Focused-tile pop-out scale. */
    val cardFocusPop: Float? = null,
    /** Focused-tile pop-out scale for wide tiles. */
    val cardFocusPopWide: Float? = null,
) {
    // The data class equals compares every constructor field, so this is true only when all of
    // them are null. An explicit false, 0, or empty tileFrames list makes the layout non-empty,
    // because each of those differs from null. A new field given a non-null default would also be
    // present in ThemeLayout() itself, so it would be compared against that default rather than
    // null.
    fun isEmpty(): Boolean = this == ThemeLayout()

    /** Override `this` base theme layout with [top]. Non-null values in [top] replace the base's. */
    fun overlay(top: ThemeLayout): ThemeLayout {
        // Each field resolves on its own: the top value wins unless it is null, and then the base
        // value is kept. A null in top can never clear a value the base has set. Only null defers,
        // so an explicit false or 0 in top still overrides the base. For example, base hideBadges
        // = true with top hideBadges = false gives false. Likewise, base cardScale = 1.2 and
        // heroScale = 0.9 with top cardScale = 1.5 gives cardScale 1.5 and heroScale 0.9.
        return ThemeLayout(
            cardScale = top.cardScale ?: this.cardScale,
            libraryLayout = top.libraryLayout ?: this.libraryLayout,
            titleAlign = top.titleAlign ?: this.titleAlign,
            titleStrokeDp = top.titleStrokeDp ?: this.titleStrokeDp,
            titleStrokeColor = top.titleStrokeColor ?: this.titleStrokeColor,
            hideBadges = top.hideBadges ?: this.hideBadges,
            hideFooterHints = top.hideFooterHints ?: this.hideFooterHints,
            heroScale = top.heroScale ?: this.heroScale,
            cardTiltDeg = top.cardTiltDeg ?: this.cardTiltDeg,
            cardCornerRadiusDp = top.cardCornerRadiusDp ?: this.cardCornerRadiusDp,
            iconCornerRadiusDp = top.iconCornerRadiusDp ?: this.iconCornerRadiusDp,
            titleStrokeBlurDp = top.titleStrokeBlurDp ?: this.titleStrokeBlurDp,
            subtitleStrokeDp = top.subtitleStrokeDp ?: this.subtitleStrokeDp,
            subtitleStrokeColor = top.subtitleStrokeColor ?: this.subtitleStrokeColor,
            subtitleStrokeBlurDp = top.subtitleStrokeBlurDp ?: this.subtitleStrokeBlurDp,
            shelfWideFirst = top.shelfWideFirst ?: this.shelfWideFirst,
            footerGlyphInvert = top.footerGlyphInvert ?: this.footerGlyphInvert,
            shelfRowAnchor = top.shelfRowAnchor ?: this.shelfRowAnchor,
            shelfRowOffsetPx = top.shelfRowOffsetPx ?: this.shelfRowOffsetPx,
            shelfTitleOffsetPx = top.shelfTitleOffsetPx ?: this.shelfTitleOffsetPx,
            shelfHideTitle = top.shelfHideTitle ?: this.shelfHideTitle,
            shelfHideSubtitle = top.shelfHideSubtitle ?: this.shelfHideSubtitle,
            cardTiltAfterDeg = top.cardTiltAfterDeg ?: this.cardTiltAfterDeg,
            cardTurnDeg = top.cardTurnDeg ?: this.cardTurnDeg,
            cardTurnAfterDeg = top.cardTurnAfterDeg ?: this.cardTurnAfterDeg,
            cardTurnPerspectiveDp = top.cardTurnPerspectiveDp ?: this.cardTurnPerspectiveDp,
            cardFocusedFlat = top.cardFocusedFlat ?: this.cardFocusedFlat,
            tileFrames = top.tileFrames ?: this.tileFrames,
            tileFrameWide = top.tileFrameWide ?: this.tileFrameWide,
            coverReflection = top.coverReflection ?: this.coverReflection,
            cardRestBrightness = top.cardRestBrightness ?: this.cardRestBrightness,
            cardRestSaturation = top.cardRestSaturation ?: this.cardRestSaturation,
            cardFocusedScale = top.cardFocusedScale ?: this.cardFocusedScale,
            gridColumns = top.gridColumns ?: this.gridColumns,
            gridTileAspect = top.gridTileAspect ?: this.gridTileAspect,
            uninstalledSaturation = top.uninstalledSaturation ?: this.uninstalledSaturation,
            uninstalledOpacity = top.uninstalledOpacity ?: this.uninstalledOpacity,
            hideTabCounts = top.hideTabCounts ?: this.hideTabCounts,
            heroImage = top.heroImage ?: this.heroImage,
            heroImageTile = top.heroImageTile ?: this.heroImageTile,
            heroImageScale = top.heroImageScale ?: this.heroImageScale,
            heroHeightFraction = top.heroHeightFraction ?: this.heroHeightFraction,
            cardFocusPop = top.cardFocusPop ?: this.cardFocusPop,
            cardFocusPopWide = top.cardFocusPopWide ?: this.cardFocusPopWide,
        )
    }

    /** All files referenced in this layout. */
    val files: List<String>
        get() =
            listOfNotNull(heroImage, tileFrameWide?.image, tileFrameWide?.mask) +
                (tileFrames ?: emptyList()).flatMap { listOfNotNull(it.image, it.mask) }
}
