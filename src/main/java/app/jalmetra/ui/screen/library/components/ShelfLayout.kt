package app.jalmetra.ui.screen.library.components

import androidx.compose.ui.unit.Dp

/**
 * Where the shelf's parts go in its pane: the tile size, the row's padding and spacing, the room
 * kept at the bottom, where the row and its label strip start, and the room of the label and of
 * the cover reflection.
 */
data class ShelfLayout(
    val tileWidth: Dp,
    val tileHeight: Dp,
    val startPadding: Dp,
    val endPadding: Dp,
    val spacing: Dp,
    val bottomRoom: Dp,
    val availableHeight: Dp,
    val rowTop: Dp,
    val labelTop: Dp,
    val titleAbove: Boolean,
    val showTitle: Boolean,
    val showSubtitle: Boolean,
    val labelRoom: Dp,
    val reflectionRoom: Dp,
) {
    /** The widened first tile: a banner of the tile's height. */
    val wideTileWidth: Dp get() = tileHeight * WIDE_TILE_RATIO

    /** The height of the artwork band behind the shelf: down to the middle of the row. */
    val artHeight: Dp get() = rowTop + tileHeight / 2f

    private companion object {
        // Steam's library header banner, 920 x 430.
        const val WIDE_TILE_RATIO = 920f / 430f
    }
}

/** Whether the shelf opens on a recommendation: its first entry is one. */
fun shelfLeadsWithRecommendation(size: Int, isRecommended: (Int) -> Boolean): Boolean =
    size > 0 && isRecommended(0)

/**
 * The scroll offset that puts a tile [tileWidthPx] wide in the middle of a viewport
 * [viewportWidth] wide whose content starts [beforeContentPadding] in.
 */
fun shelfCenterScrollOffset(viewportWidth: Int, tileWidthPx: Int, beforeContentPadding: Int): Int =
    beforeContentPadding - (viewportWidth - tileWidthPx) / 2

/** Where a snapped tile [itemSize] wide starts, so that it sits in the middle of the layout. */
fun shelfCenterSnapPosition(layoutSize: Int, itemSize: Int, beforeContentPadding: Int): Int =
    (layoutSize - itemSize) / 2 - beforeContentPadding
