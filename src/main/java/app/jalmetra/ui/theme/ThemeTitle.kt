package app.jalmetra.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

// Shadow offset directions for the soft (blurred) outline: the four corners
// of a square, (-1,1) (1,1) (1,-1) (-1,-1).
private val SOFT_OUTLINE_DIRECTIONS: List<Pair<Float, Float>> = listOf(
    -1f to 1f, 1f to 1f, 1f to -1f, -1f to -1f,
)

/**
 * Themed drop-in replacement for [androidx.compose.material3.Text] used for
 * titles. Applies the theme's title text style and text transform, draws the
 * theme's title outline when [PluviaTheme.titleOutline] is non-null, and
 * centers the text when [PluviaTheme.centerTitles] is set.
 *
 * Without a title outline this collapses to a single Text call.
 */
@Composable
fun ThemedTitleText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    align: TextAlign? = null,
) {
    // When the active theme centers titles, override the caller's alignment
    // with `TextAlign.Center`.
    val centered = PluviaTheme.centerTitles
    val effectiveAlign = if (centered) TextAlign.Center else align

    val titleOutline = PluviaTheme.titleOutline
    val themedStyle = PluviaTheme.titleTextStyle(style)
    val styled = PluviaTheme.allText(text)

    if (titleOutline == null) {
        // No outline: pass through a single Text.
        Text(
            text = styled,
            style = themedStyle,
            maxLines = maxLines,
            overflow = overflow,
            color = color,
            modifier = modifier,
            textAlign = effectiveAlign,
        )
        return
    }

    OutlinedText(
        text = styled,
        style = themedStyle,
        color = color,
        outline = titleOutline,
        modifier = modifier,
        maxLines = maxLines,
        overflow = overflow,
        align = effectiveAlign,
    )
}

/**
 * Render [text] in [color] with the [outline] description painted around
 * each glyph:
 *
 * - [ThemedTextOutline.blur] not > 0  → one layer drawn with
 *   `drawStyle = Stroke(width = 2 * width, join = Round)` in the outline
 *   [ThemedTextOutline.color].
 *
 * - [ThemedTextOutline.blur] > 0  → one layer per [SOFT_OUTLINE_DIRECTIONS]
 *   entry, drawn in [color] with a blurred shadow in the outline colour
 *   offset by `width` in that direction.
 *
 * The base text is drawn once more on top in [color].
 */
@Composable
private fun OutlinedText(
    text: String,
    style: TextStyle,
    color: Color,
    outline: ThemedTextOutline?,
    modifier: Modifier,
    maxLines: Int,
    overflow: TextOverflow,
    align: TextAlign?,
) {
    if (outline == null) {
        Text(
            text = text,
            style = style,
            maxLines = maxLines,
            overflow = overflow,
            color = color,
            modifier = modifier,
            textAlign = align,
        )
        return
    }

    val density = LocalDensity.current
    // The outline is sized in density-independent units. A density change alters widthPx, and that
    // rebuilds the remembered layers.
    val widthPx = with(density) { outline.width.toPx() }
    val blurPx = with(density) { outline.blur.toPx() }
    // Zero, negative and NaN blur all fail `> 0f`, so any of them selects the hard stroke outline.
    val isStroke = !(blurPx > 0f)

    // Keyed on (style, outline, widthPx, blurPx) so recompositions with the
    // same typography + outline configuration reuse the layer list.
    val layers = remember(style, outline, widthPx, blurPx) {
        if (isStroke) {
            // A stroke is centred on the glyph edge, so half of it falls inside the glyph and is
            // covered by the base text drawn on top. Doubling keeps the visible outer band at
            // widthPx: 3px width gives a 6px stroke with 3px showing.
            listOf(
                style.copy(
                    shadow = null,
                    drawStyle = Stroke(
                        width = widthPx * 2f,
                        join = StrokeJoin.Round,
                    ),
                ),
            )
        } else {
            // Each layer draws the text in the base colour and casts one blurred shadow
            // diagonally. With widthPx 3 the shadows sit at (-3,3), (3,3), (3,-3) and (-3,-3), and
            // together they form a halo around the glyphs.
            SOFT_OUTLINE_DIRECTIONS.map { (dx, dy) ->
                style.copy(
                    shadow = Shadow(
                        color = outline.color,
                        offset = Offset(dx * widthPx, dy * widthPx),
                        blurRadius = blurPx,
                    ),
                )
            }
        }
    }
    // The Box draws children in declaration order, so the outline layers
    // render first and the base Text in [color] rests on top.
    val layerColor = if (isStroke) outline.color else color

    // The caller's modifier is applied once, on the Box only. Passing min constraints down gives
    // every stacked Text the same minimum size, so the layers lay out alike and their glyphs line
    // up.
    Box(modifier = modifier, propagateMinConstraints = true) {
        for (layer in layers) {
            Text(
                text = text,
                style = layer,
                maxLines = maxLines,
                overflow = overflow,
                color = layerColor,
                textAlign = align,
            )
        }
        // The base layer keeps the caller's style unchanged, including any shadow it carries. The
        // stroke layer clears that shadow so it is not drawn twice.
        Text(
            text = text,
            style = style,
            maxLines = maxLines,
            overflow = overflow,
            color = color,
            textAlign = align,
        )
    }
}

/**
 * Themed drop-in replacement for [androidx.compose.material3.Text] for the
 * secondary line under a title. Applies the theme's text transform and
 * centering, but does NOT apply the title text style — subtitles keep the
 * caller's [style].
 *
 * Draws the theme's subtitle outline when [PluviaTheme.subtitleOutline] is
 * non-null.
 */
@Composable
fun ThemedSubtitleText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    align: TextAlign? = null,
) {
    val centered = PluviaTheme.centerTitles
    val effectiveAlign = if (centered) TextAlign.Center else align

    // Subtitles keep the caller's style, so the title text style never reaches this path or the
    // outline layers.
    val outline = PluviaTheme.subtitleOutline
    val styled = PluviaTheme.allText(text)

    if (outline == null) {
        Text(
            text = styled,
            style = style,
            maxLines = maxLines,
            overflow = overflow,
            color = color,
            modifier = modifier,
            textAlign = effectiveAlign,
        )
        return
    }

    OutlinedText(
        text = styled,
        style = style,
        color = color,
        outline = outline,
        modifier = modifier,
        maxLines = maxLines,
        overflow = overflow,
        align = effectiveAlign,
    )
}
