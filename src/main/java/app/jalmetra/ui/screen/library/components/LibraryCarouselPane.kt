/*
 * Lays out the game library as either a classic carousel or a horizontal shelf of 2:3 cover cards,
 * each card having a focus pop, a 3D pose and an optional mirrored reflection. LibraryCarouselPane
 * derives card sizes and margins from the screen and theme, tracks the item nearest the viewport
 * center, turns D-pad left and right into animated scrolls, requests more pages and records the
 * item centered once scrolling stops, then hands all of this to LibraryCarouselPaneBoxContent. In
 * shelf mode, shelfLayout turns the measured pane size into tile sizes and row and label
 * positions, which LibraryShelf and ShelfLabel read. The centered-index derived state, the list
 * state and the wide-tile progress are shared by the pane, the shelf and the label, so all three
 * agree on which card is focused.
 */
package app.jalmetra.ui.screen.library.components

import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.theme.ThemeHero
import app.jalmetra.theme.ThemeReflection
import app.jalmetra.ui.component.GameStatsRow
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.data.statsFor
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedSubtitleText
import app.jalmetra.ui.theme.ThemedTitleText
import app.jalmetra.ui.util.AdaptivePadding
import app.jalmetra.ui.util.shouldShowGamepadUI
import app.jalmetra.utils.SteamUtils
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Floor for the computed shelf tile height, applied in shelfLayout even when the pane leaves less
 * row space.
 */
private val SHELF_MIN_TILE_HEIGHT = 72.dp
/**
 * Label strip height when both title and subtitle show; SHELF_TITLE_ROOM is used when only the
 * title shows, and the strip is 0 when titles are hidden.
 */
private val SHELF_LABEL_ROOM = 64.dp
private val SHELF_TITLE_ROOM = 36.dp
private val SHELF_ROW_VERTICAL_PADDING = 8.dp

/**
 * Vertical padding around the shelf cards so the focus pop has room to grow
 * inside the row's bounds.
 */
internal val SHELF_CARD_VERTICAL_PADDING = 4.dp

/** Focus-state animation timing for the shelf cards. */
internal val SHELF_FOCUS_IN: TweenSpec<Float> = tween(
    durationMillis = 300,
    easing = CubicBezierEasing(0.16f, 0.86f, 0.43f, 0.99f),
)
/**
 * Focus-out runs 100 ms longer than focus-in. Each card picks one spec or the other by whether it
 * is focused now, and its pop, skew and turn all share that spec.
 */
internal val SHELF_FOCUS_OUT: TweenSpec<Float> = tween(
    durationMillis = 400,
    easing = CubicBezierEasing(0.0f, 0.73f, 0.48f, 1.0f),
)
internal val SHELF_HERO = ThemeHero(0.7f, 0f, 1f, 1f, 0.5f)

/**
 * Custom cover-art pose modifier. Two effects layered onto a card's
 * natural draw:
 *
 * - `graphicsLayer { rotationY; cameraDistance }` — hardware 3D rotation
 *   around the card's vertical axis.
 * - `drawWithContent` with a horizontal-only skew via
 *   `canvas.skew(tan, 0)` around the card's center.
 */
internal fun Modifier.coverPose(
    skewDegrees: State<Float>,
    turn: State<Float>,
    cameraDistancePx: Float,
): Modifier = this
    .graphicsLayer {
        // rotationY is in degrees around the vertical axis, and the sign of turn chooses which
        // edge swings away. A larger cameraDistance flattens the perspective.
        rotationY = turn.value
        cameraDistance = cameraDistancePx
    }
    .drawWithContent {
        // Turns the skew angle in degrees into a shear factor; for example 45 degrees gives tan 1,
        // so each pixel row shifts sideways by its vertical distance from the center.
        val tan = tan(Math.toRadians(skewDegrees.value.toDouble())).toFloat()
        // Zero skew skips the canvas save and restore and draws the content unchanged.
        if (tan == 0f) {
            drawContent()
            return@drawWithContent
        }
        // Horizontal-only skew around the card's center.
        val canvas = drawContext.canvas
        canvas.save()
        // Translating to the center before skewing and back afterwards makes the shear pivot on
        // the center, so the top and bottom edges move in opposite directions while the middle row
        // stays put.
        canvas.translate(center.x, center.y)
        canvas.skew(tan, 0f)
        canvas.translate(-center.x, -center.y)
        drawContent()
        canvas.restore()
    }

/**
 * Draws a vertically mirrored, optionally blurred, faded reflection of the
 * content just below its layout bounds, then the content itself on top.
 * The mirrored copy is recorded into [layer] so alpha, compositing and the
 * render effect apply to the reflection only.
 */
internal fun Modifier.coverReflection(
    reflection: ThemeReflection,
    layer: GraphicsLayer,
    alpha: State<Float>,
    blurEffect: RenderEffect?,
): Modifier = this
    .drawWithContent {
        // The value is held at 0.01 or more so the transparent gradient stop never lands on the
        // opaque stop at 0, and at 1 or less so it stays within the content height.
        val fadeEnd = reflection.fadeStop.coerceIn(0.01f, 1f)
        // Offscreen compositing makes the DstIn mask in the recording blend only with the mirrored
        // pixels, not with whatever was already drawn beneath. The alpha then fades the finished
        // reflection as a whole.
        layer.alpha = alpha.value
        layer.compositingStrategy = CompositingStrategy.Offscreen
        layer.renderEffect = blurEffect
        // The layer is recorded again on every draw, so the reflection follows the content's
        // current pose and state.
        layer.record {
            // Mirror the content vertically around its center.
            scale(1f, -1f) {
                this@drawWithContent.drawContent()
            }
            // `DstIn` keeps the reflection only where the gradient is
            // opaque, so it fades out towards `fadeEnd`.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black,
                    fadeEnd to Color.Transparent,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
        // Puts the reflection's top one content height plus the theme gap below the content's top;
        // for example, a 300 px card with a 4 dp gap at density 2 draws it at y = 308.
        val yOffset = size.height + reflection.gapDp.dp.toPx()
        drawContext.transform.translate(0f, yOffset)
        // try/finally undoes the translation even if drawLayer throws, so the drawContent that
        // follows is not shifted.
        try {
            drawLayer(layer)
        } finally {
            drawContext.transform.translate(-0f, -yOffset)
        }
        // Drawn last so the real content sits on top of its reflection where the two meet.
        drawContent()
    }

/**
 * Title and subtitle of the centered shelf tile, drawn in the strip the
 * shelf reserves for it. The label follows the centered card's on-screen
 * position.
 */
@Composable
private fun ShelfLabel(
    state: LibraryState,
    centeredIndex: State<Int>,
    layout: ShelfLayout,
    wideIndex: Int,
    wideProgress: State<Float>?,
    listState: LazyListState,
) {
    // A negative centered index, meaning no visible item, is treated as the first item.
    val centered = centeredIndex.value.coerceAtLeast(0)
    val item = state.appInfoList.getOrNull(centered)
    val startPadding = layout.startPadding
    val tileWidth = layout.tileWidth
    val wideTileWidth = layout.wideTileWidth
    // The animated width applies only when the centered card is the wide tile; any other card
    // keeps the narrow width.
    val widthProgress = if (centered == wideIndex) wideProgress else null
    val stats = if (item != null) state.statsFor(item) else null

    val centerTitles = PluviaTheme.centerTitles
    val labelColor = MaterialTheme.colorScheme.onBackground
    val titleColor = PluviaTheme.headingColor(labelColor)
    val shadow = Shadow(
        color = Color.Black.copy(alpha = 0.6f),
        offset = Offset(0f, 2f),
        blurRadius = 8f,
    )
    val title = when {
        item == null -> ""
        item.isRecTeaser -> stringResource(R.string.rec_teaser_title)
        else -> item.name
    }

    // Playtime is looked up only for Steam items and only once the map exists; in every other case
    // owned stays null.
    val playtimes = ShelfPlaytime.byAppId.value
    val owned = if (item != null && item.gameSource == GameSource.STEAM && playtimes != null) {
        playtimes[item.gameId]
    } else {
        null
    }
    val noPlaytime = stringResource(R.string.library_no_playtime)
    // Teasers and missing items get no subtitle. Otherwise the cases are tried in order, so a
    // recommended item never shows playtime, and playtime from the last two weeks wins over total
    // playtime.
    val subtitle: String? = if (item != null && !item.isRecTeaser) {
        when {
            // When the store card is enabled and a price exists, this joins the no-playtime string
            // and the price with a spaced middle dot; without a price, only the first part
            // remains.
            item.isRecommended -> listOfNotNull(
                noPlaytime,
                item.recPrice?.takeIf { item.recStoreCard },
            ).joinToString("  \u00b7  ")

            owned != null && owned.playtimeTwoWeeks > 0 -> stringResource(
                R.string.playtime_last_two_weeks,
                SteamUtils.formatPlayTime(owned.playtimeTwoWeeks),
            )

            owned != null && owned.playtimeForever > 0 -> stringResource(
                R.string.total_playtime,
                SteamUtils.formatPlayTime(owned.playtimeForever),
            )

            // Playtime not loaded yet: fall back to the install state.
            item.gameSource == GameSource.STEAM && playtimes == null -> stringResource(
                if (item.isInstalled) R.string.library_installed else R.string.library_not_installed,
            )

            else -> noPlaytime
        }
    } else {
        null
    }
    // Stats show for any non-recommended item that has stats, even when the subtitle is null.
    val showStats = item != null && !item.isRecommended && stats != null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(layout.labelRoom)
            .layout { measurable, constraints ->
                val gapPx = startPadding.roundToPx()
                // Start of the centered card inside the row, clamped so the
                // label keeps `gapPx` of room on both sides.
                val cardOffset = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { it.index == centered }?.offset ?: 0
                val maxWidth = constraints.maxWidth
                // Example: with maxWidth 1000, gapPx 28 and a card offset of 400, cardStart is
                // 428; an offset of -50 for a card partly scrolled off is clamped to 0, which
                // gives 28.
                val cardStart = cardOffset.coerceIn(0, (maxWidth - gapPx * 2).coerceAtLeast(0)) + gapPx
                // Centered titles may use the whole width between the two gaps. Left-aligned
                // titles get only the room from the card's start to the right gap, which is 1000 -
                // 28 - 428 = 544 in the example.
                val available = if (centerTitles) {
                    maxWidth - gapPx * 2
                } else {
                    maxWidth - gapPx - cardStart
                }
                val placeable = measurable.measure(
                    constraints.copy(minWidth = 0, maxWidth = available.coerceAtLeast(0)),
                )
                // Continuing the example with a 200 px card and a 300 px label: 428 + 100 - 150 =
                // 378. That lies between the limits 28 and 1000 - 28 - 300 = 672, so the label is
                // placed at 378.
                val labelX = if (centerTitles) {
                    // Center over the card, whose width follows the wide-tile animation.
                    val cardWidthPx = if (widthProgress != null) {
                        val narrowPx = tileWidth.toPx()
                        narrowPx + (wideTileWidth.toPx() - narrowPx) * widthProgress.value
                    } else {
                        tileWidth.toPx()
                    }
                    (cardStart + cardWidthPx.roundToInt() / 2 - placeable.width / 2)
                        .coerceAtMost(maxWidth - gapPx - placeable.width)
                        .coerceAtLeast(gapPx)
                } else {
                    cardStart
                }
                // The layout always spans the full width, so labelX counts from the pane's left
                // edge.
                layout(maxWidth, placeable.height) {
                    placeable.place(labelX, 0)
                }
            },
        verticalArrangement = if (layout.titleAbove) Arrangement.Bottom else Arrangement.Top,
        horizontalAlignment = if (centerTitles) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        ThemedTitleText(
            text = title,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Normal,
                shadow = shadow,
            ),
            color = titleColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subtitle row appears only when the theme allows subtitles and there is text or stats
        // to show.
        if (layout.showSubtitle && (subtitle != null || showStats)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val subtitleColor = PluviaTheme.subtitleColor(labelColor.copy(alpha = 0.75f))
                if (subtitle != null) {
                    ThemedSubtitleText(
                        text = subtitle.uppercase(),
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.sp,
                            shadow = shadow,
                        ),
                        color = subtitleColor,
                        maxLines = 1,
                    )
                }
                if (showStats) {
                    // The 12 dp gap goes only between a subtitle and the stats, never in front of
                    // stats shown alone.
                    if (subtitle != null) {
                        Spacer(Modifier.width(12.dp))
                    }
                    // IntrinsicSize.Max sizes the stats box to its widest content instead of
                    // letting it stretch across the rest of the row.
                    Box(modifier = Modifier.width(IntrinsicSize.Max)) {
                        GameStatsRow(stats, subtitleColor, Modifier, false)
                    }
                }
            }
        }
    }
}

/**
 * Hosts the library pane. It computes sizes for both layouts, owns the centered-index state, D-pad
 * navigation, paging and the settled item, and passes them to LibraryCarouselPaneBoxContent inside
 * a pull-to-refresh box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryCarouselPane(
    state: LibraryState,
    listState: LazyListState,
    onPageChange: (Int) -> Unit,
    onNavigate: (Int) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    firstCarouselItemFocusRequester: FocusRequester? = null,
    focusTargetListIndex: Int? = null,
    onFocusedIndexChanged: (Int) -> Unit = {},
    /** Lays the library out as a horizontal shelf instead of the classic carousel. */
    shelf: Boolean = false,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val pullToRefreshState = rememberPullToRefreshState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val horizontalPadding = AdaptivePadding.horizontal()
    // Room for footer hints is kept only when the gamepad UI is shown and the theme does not hide
    // the hints.
    val showFooterHints = shouldShowGamepadUI() && !PluviaTheme.hideFooterHints
    val hideStatusBar = PrefManager.hideStatusBarWhenNotInGame

    // Room kept free for the footer hints, the status bar and the top bar.
    val footerRoom = if (showFooterHints) 56.dp else 0.dp
    val topExtra = if (showFooterHints) 0.dp else 8.dp
    val statusBarRoom = if (hideStatusBar) 0.dp else 24.dp
    // Search mode needs 8 dp more top room than browsing.
    val carouselTopMargin = (if (state.isSearching) 64.dp else 56.dp) + topExtra
    val carouselBottomMargin = 8.dp + footerRoom + statusBarRoom
    val cardTopPadding = 16.dp
    val cardBottomPadding = 16.dp
    val screenWidthDp = configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp
    // Landscape uses the full height between the margins, portrait half of it.
    val heightRatio = if (screenWidthDp > screenHeightDp) 1f else 0.5f
    // Example: a landscape 800 x 480 dp screen, not searching, with footer hints and the status
    // bar, has a top margin of 56 and a bottom margin of 8 + 56 + 24 = 88, so (480 - 56 - 88) x 1
    // - 32 = 304 dp.
    val availableHeight = (screenHeightDp.dp - carouselTopMargin - carouselBottomMargin) * heightRatio -
        cardTopPadding - cardBottomPadding
    // The theme's card scale can shrink cards but never grow them past the available height; at
    // scale 1 the example card is 304 dp tall and about 202.7 dp wide.
    val cardHeight = availableHeight * PluviaTheme.cardScale.coerceAtMost(1f)
    // 2:3 poster ratio.
    val cardWidth = cardHeight * (2f / 3f)
    val itemContainerHeight = cardHeight + cardTopPadding + cardBottomPadding
    val cardWidthPx = with(density) { cardWidth.toPx() }
    // Each slot adds 40 % of a card width on both sides, so a 202.7 dp card sits in a slot about
    // 364.8 dp wide.
    val slotSidePadding = cardWidth * 0.4f
    val carouselItemSlotWidth = cardWidth + slotSidePadding * 2f
    // Side padding that centers the first and last card, never less than the adaptive horizontal
    // padding.
    val centeredHorizontalPadding = ((configuration.screenWidthDp.dp - cardWidth) / 2f)
        .coerceAtLeast(horizontalPadding)
    // The same centering applied to whole slots. The floor subtracts the slot's own side padding,
    // so the card inside still keeps the adaptive padding, and the result never goes negative.
    val centeredSlotHorizontalPadding = ((configuration.screenWidthDp.dp - carouselItemSlotWidth) / 2f)
        .coerceAtLeast((horizontalPadding - slotSidePadding).coerceAtLeast(0.dp))
    // Negative spacing lets neighbouring slots overlap.
    val carouselItemSpacing = cardWidth * -0.11f - slotSidePadding * 2f
    val carouselItemSlotWidthPx = with(density) { carouselItemSlotWidth.toPx() }
    val carouselItemSpacingPx = with(density) { carouselItemSpacing.toPx() }
    val firstTileOffsetPx = cardWidthPx * 0.08f
    // A short camera distance for the classic carousel; the shelf computes its own from the theme.
    val cameraDistancePx = with(density) { 6.dp.toPx() }

    // Holds the shelf pane size. It starts at zero, and while it is zero shelfLayout falls back to
    // the screen size.
    val shelfPaneSizeState = remember { mutableStateOf(IntSize.Zero) }
    val shelfPaneSize by shelfPaneSizeState
    val shelfLayout = if (shelf) {
        shelfLayout(carouselTopMargin, statusBarRoom, showFooterHints, shelfPaneSize)
    } else {
        null
    }
    val shelfLeadsWithRec = shelf &&
        shelfLeadsWithRecommendation(state.appInfoList.size) { state.appInfoList[it].isRecommended }
    // Updated state lets the long-lived derived state below read the newest focus target without
    // being rebuilt.
    val latestFocusTarget by rememberUpdatedState(focusTargetListIndex)
    // The tile that widens while focused: the first non-recommended one.
    val shelfWideIndex = if (shelf && PluviaTheme.shelfWideFirst) {
        // Gives -1 when every item is recommended, because indexOfFirst then finds nothing.
        state.appInfoList.indexOfFirst { !it.isRecommended }
    } else {
        -1
    }
    // Animates from 0 to 1 over 220 ms while the focus target is the wide tile, and back to 0 when
    // focus leaves. Outside shelf mode the state is null and nothing widens.
    val shelfWideProgress = if (shelf) {
        animateFloatAsState(
            targetValue = if (shelfWideIndex >= 0 && focusTargetListIndex != null &&
                focusTargetListIndex == shelfWideIndex
            ) {
                1f
            } else {
                0f
            },
            animationSpec = tween(durationMillis = 220),
            label = "shelfWideTile",
        )
    } else {
        null
    }
    // shelfNavigation is a counter bumped on each D-pad move, so an older scroll coroutine can
    // tell that it was superseded. shelfNavigationTarget holds the last index navigated to and is
    // -1 until the first move.
    val shelfNavigation = remember { mutableIntStateOf(0) }
    val shelfNavigationTarget = remember { mutableIntStateOf(-1) }

    // Keyed on shelf so switching layouts rebuilds the rule; the derived value is recalculated
    // only when the layout info or focus target it reads changes.
    val centeredIndexState = remember(shelf) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val target = latestFocusTarget
            // The shelf keeps the focused tile as the centered one while it is on screen.
            if (shelf && target != null && layoutInfo.visibleItemsInfo.any { it.index == target }) {
                return@derivedStateOf target
            }
            // Otherwise picks the visible item whose middle is nearest the viewport middle; with a
            // viewport center of 500, items centered at 380 and 560 are 120 and 60 away, so the
            // second wins.
            val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
            val nearest = layoutInfo.visibleItemsInfo.minByOrNull {
                abs(it.offset + it.size / 2f - viewportCenter)
            }
            // With nothing visible, the shelf falls back to the first visible index and the
            // carousel to -1, which readers treat as no centered item.
            nearest?.index ?: if (shelf) listState.firstVisibleItemIndex else -1
        }
    }
    val centeredIndex by centeredIndexState

    // Scroll offset that centers the tile at index, using the wide width for the wide tile;
    // without a shelf layout the tile width counts as 0.
    fun shelfCenterOffset(index: Int): Int {
        val layoutInfo = listState.layoutInfo
        val tileWidthPx = if (index == shelfWideIndex) {
            shelfLayout?.let { with(density) { it.wideTileWidth.roundToPx() } }
        } else {
            shelfLayout?.let { with(density) { it.tileWidth.roundToPx() } }
        }
        return shelfCenterScrollOffset(
            layoutInfo.viewportSize.width,
            tileWidthPx ?: 0,
            layoutInfo.beforeContentPadding,
        )
    }

    // Picks the index that navigation starts from: the focus target if set, then a non-negative
    // centered index, then the first visible item, clamped into the list. An empty list gives 0.
    fun currentTargetIndex(): Int {
        val lastIndex = state.appInfoList.lastIndex
        if (lastIndex < 0) return 0
        val index = focusTargetListIndex
            ?: centeredIndex.takeIf { it >= 0 }
            ?: listState.firstVisibleItemIndex
        return index.coerceIn(0, lastIndex)
    }

    fun navigateCarousel(delta: Int) {
        if (state.appInfoList.isEmpty()) return
        val targetIndex = (currentTargetIndex() + delta).coerceIn(0, state.appInfoList.lastIndex)
        // A move that would leave the index unchanged, at either end of the list, does nothing: no
        // scroll and no focus request.
        if (targetIndex == currentTargetIndex()) return
        // The counter value captured here identifies this move, and any later move changes the
        // counter.
        shelfNavigation.intValue = shelfNavigation.intValue + 1
        val navigation = shelfNavigation.intValue
        shelfNavigationTarget.intValue = targetIndex
        // The new focus index is reported first. After about one 16 ms frame the focus requester
        // is asked to move, and a request that throws IllegalStateException is ignored.
        scope.launch {
            onFocusedIndexChanged(targetIndex)
            delay(16L)
            try {
                firstCarouselItemFocusRequester?.requestFocus()
            } catch (e: IllegalStateException) {
            }
            // Let the wide tile shrink back before scrolling away from it.
            if (shelfWideProgress != null && targetIndex != shelfWideIndex) {
                // Waits until the wide tile has fully shrunk or a newer move has started, and
                // stops in the second case so only the latest move scrolls.
                snapshotFlow {
                    shelfWideProgress.value <= 0f || shelfNavigation.intValue != navigation
                }.first(navigateCarouselFlag)
                if (shelfNavigation.intValue != navigation) return@launch
            }
            // The shelf scrolls with an offset that centers the target tile; the carousel scrolls
            // the target to the start of the viewport.
            if (shelf) {
                listState.animateScrollToItem(targetIndex, shelfCenterOffset(targetIndex))
            } else {
                listState.animateScrollToItem(targetIndex)
            }
            // Focus is requested again one frame after the scroll finishes.
            delay(16L)
            try {
                firstCarouselItemFocusRequester?.requestFocus()
            } catch (e: IllegalStateException) {
            }
        }
    }

    if (shelf) {
        // Center the shelf on the restored focus target once the data lands.
        LaunchedEffect(focusTargetListIndex, state.appInfoList.isNotEmpty(), shelfLeadsWithRec) {
            // Needs both a focus target and data. The effect is skipped when a D-pad move already
            // aims at the same index, because that move runs its own animated scroll.
            val target = focusTargetListIndex ?: return@LaunchedEffect
            if (state.appInfoList.isEmpty() || shelfNavigationTarget.intValue == target) return@LaunchedEffect
            // Waits one frame and for any running scroll to finish before jumping, then checks
            // again in case a move started in the meantime.
            withFrameNanos { }
            snapshotFlow { listState.isScrollInProgress }.first { !it }
            if (shelfNavigationTarget.intValue == target) return@LaunchedEffect
            // The target is clamped in case the list shrank below it, while the offset is still
            // computed from the unclamped index.
            listState.scrollToItem(
                target.coerceIn(0, state.appInfoList.lastIndex),
                shelfCenterOffset(target),
            )
        }
    }

    // Request the next page once the last loaded item becomes visible.
    LaunchedEffect(listState, state.appInfoList.size, state.totalAppsInFilter) {
        // Emits the last visible index only when it changes. Restarting on list size and total
        // makes the check run again after each page arrives.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex >= state.appInfoList.lastIndex &&
                    state.appInfoList.size < state.totalAppsInFilter
                ) {
                    onPageChange(1)
                }
            }
    }

    // The item that was centered when scrolling last stopped, passed to
    // LibraryCarouselPaneBoxContent; it stays null unless the shelf or a theme hero is active.
    val settledBackdropItemState = remember { mutableStateOf<LibraryItem?>(null) }
    var settledBackdropItem by settledBackdropItemState
    val currentAppInfoList by rememberUpdatedState(state.appInfoList)
    // The pane follows the centered item only in shelf mode or when the theme has a hero.
    val followItem by rememberUpdatedState(shelf || PluviaTheme.hero != null)
    // Remember the centered item once scrolling has stopped.
    LaunchedEffect(listState) {
        var settleJob: Job? = null
        // The appId is part of the emitted value, so a different item arriving at the same index
        // still re-emits.
        snapshotFlow {
            val index = centeredIndex
            val appId = if (followItem) {
                currentAppInfoList.getOrNull(index.coerceAtLeast(0))?.appId
            } else {
                null
            }
            Triple(listState.isScrollInProgress, index, appId)
        }.collect { (scrolling, index, _) ->
            settleJob?.cancel()
            if (scrolling || !followItem) return@collect
            settleJob = launch {
                settledBackdropItem = currentAppInfoList.getOrNull(index.coerceAtLeast(0))
            }
        }
    }

    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = PluviaTheme.screenBackground,
    ) { paddingValues ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // onPreviewKeyEvent sees key-downs before the focused card does. Left and
                    // right are consumed here as one-step moves, while key-ups and other keys pass
                    // on.
                    when (event.key) {
                        Key.DirectionLeft -> {
                            navigateCarousel(-1)
                            true
                        }

                        Key.DirectionRight -> {
                            navigateCarousel(1)
                            true
                        }

                        else -> false
                    }
                },
            state = pullToRefreshState,
        ) {
            // Both the carousel and the shelf measurements are passed along, together with the
            // shelf flag.
            LibraryCarouselPaneBoxContent(
                shelf = shelf,
                shelfPaneSize = shelfPaneSizeState,
                state = state,
                shelfLayout = shelfLayout,
                listState = listState,
                centeredIndexState = centeredIndexState,
                shelfLeadsWithRec = shelfLeadsWithRec,
                shelfWideIndex = shelfWideIndex,
                shelfWideProgress = shelfWideProgress,
                onNavigate = onNavigate,
                firstCarouselItemFocusRequester = firstCarouselItemFocusRequester,
                focusTargetListIndex = focusTargetListIndex,
                onFocusedIndexChanged = onFocusedIndexChanged,
                carouselItemSpacing = carouselItemSpacing,
                centeredSlotHorizontalPadding = centeredSlotHorizontalPadding,
                carouselTopMargin = carouselTopMargin,
                carouselBottomMargin = carouselBottomMargin,
                carouselItemSlotWidth = carouselItemSlotWidth,
                itemContainerHeight = itemContainerHeight,
                carouselItemSlotWidthPx = carouselItemSlotWidthPx,
                carouselItemSpacingPx = carouselItemSpacingPx,
                cardWidthPx = cardWidthPx,
                firstTileOffsetPx = firstTileOffsetPx,
                cameraDistancePx = cameraDistancePx,
                cardWidth = cardWidth,
                cardHeight = cardHeight,
                centeredHorizontalPadding = centeredHorizontalPadding,
                settledBackdropItem = settledBackdropItemState,
                cardTopPadding = cardTopPadding,
            )
        }
    }
}

/**
 * Draws the shelf: a snapping LazyRow of posed cover tiles around the focus index, a spinner tile
 * while more pages exist, the label strip, placeholder tiles while loading, and an empty state
 * when nothing loaded. The focus index is the focus target if set, otherwise the centered index.
 * Each tile animates its pop, skew, turn and reflection towards values taken from its slot
 * distance to that index.
 */
@Composable
internal fun LibraryShelf(
    state: LibraryState,
    listState: LazyListState,
    layout: ShelfLayout,
    centeredIndex: State<Int>,
    leadsWithRecommendation: Boolean,
    wideIndex: Int,
    wideProgress: State<Float>?,
    settledAppId: String?,
    onNavigate: (Int) -> Unit,
    focusRequester: FocusRequester?,
    focusTargetListIndex: Int?,
    onFocusedIndexChanged: (Int) -> Unit,
) {
    // Retry the playtime load every 3 s, up to 20 times, until it lands.
    LaunchedEffect(Unit) {
        repeat(20) {
            ShelfPlaytime.load()
            // Stops as soon as the map is non-null; after 20 tries it gives up without reporting
            // anything.
            if (ShelfPlaytime.byAppId.value != null) return@LaunchedEffect
            delay(3000L)
        }
    }
    val density = LocalDensity.current
    val cardPosePerSlot = PluviaTheme.cardPosePerSlot
    val cardTilt = PluviaTheme.cardTilt
    val cardTiltAfter = PluviaTheme.cardTiltAfter
    val cardTurn = PluviaTheme.cardTurn
    val cardTurnAfter = PluviaTheme.cardTurnAfter
    val cardFocusedFlat = PluviaTheme.cardFocusedFlat
    val cardTurnPerspective = PluviaTheme.cardTurnPerspective
    // The perspective distance in pixels is divided by 72; without a theme value this is 100000 /
    // 72, about 1389, which is nearly flat.
    val cameraDistance = (cardTurnPerspective?.let { with(density) { it.toPx() } } ?: 100000f) / 72f
    val themeLayout = PluviaTheme.layout
    // Theme values that are missing, zero or negative fall back to the defaults given here.
    val focusPop = themeLayout.cardFocusPop?.takeIf { it > 0f } ?: 1.0526316f
    val focusPopWide = themeLayout.cardFocusPopWide?.takeIf { it > 0f } ?: 1.0238907f
    val focusedScale = themeLayout.cardFocusedScale?.takeIf { it > 0f } ?: 1f
    val reflection = themeLayout.coverReflection
    // Blur render effects need API 31.
    val blurEffect = remember(reflection?.blurDp, density) {
        // No reflection, zero blur or an older API level gives null, and coverReflection then
        // draws without blur.
        val blurPx = with(density) { (reflection?.blurDp ?: 0f).dp.toPx() }
        if (blurPx > 0f && Build.VERSION.SDK_INT >= 31) {
            BlurEffect(blurPx, blurPx, TileMode.Decal)
        } else {
            null
        }
    }
    // The focus target wins over the centered index, so a card reacts the moment focus moves,
    // before the scroll catches up.
    val focusIndex = focusTargetListIndex ?: centeredIndex.value
    // derivedStateOf makes readers recompose only when the wide animation crosses zero, not on
    // every animation frame.
    val wideActive by remember(wideProgress) {
        derivedStateOf { (wideProgress?.value ?: 0f) > 0f }
    }
    // Snap target for flings, delegated to shelfCenterSnapPosition with the layout size, item size
    // and start padding.
    val snapPosition = remember {
        object : SnapPosition {
            override fun position(
                layoutSize: Int,
                itemSize: Int,
                beforeContentPadding: Int,
                afterContentPadding: Int,
                itemIndex: Int,
                itemCount: Int,
            ): Int = shelfCenterSnapPosition(layoutSize, itemSize, beforeContentPadding)
        }
    }
    // When the list leads with a recommendation and focus sits on index 1, the row is scrolled
    // back to index 0, which keeps the leading item in view.
    LaunchedEffect(leadsWithRecommendation) {
        if (leadsWithRecommendation && focusTargetListIndex == 1) {
            listState.scrollToItem(0)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        val rowPadding = SHELF_ROW_VERTICAL_PADDING
        // The row is shifted up by the card padding plus the row padding, so the tile tops land on
        // rowTop while the padding leaves room for the pop.
        val rowInset = SHELF_CARD_VERTICAL_PADDING + rowPadding
        Box(modifier = Modifier.fillMaxWidth()) {
            if (state.appInfoList.isNotEmpty()) {
                // When a reflection is themed, overhangBottom measures the row taller by the
                // reflection room but reports the shorter height, so the reflection draws below
                // the row's bounds.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = layout.rowTop - rowInset)
                        .then(if (reflection != null) Modifier.overhangBottom(layout.reflectionRoom) else Modifier)
                        .carouselMouseInput(listState),
                    state = listState,
                    flingBehavior = rememberSnapFlingBehavior(listState, snapPosition),
                    horizontalArrangement = Arrangement.spacedBy(layout.spacing),
                    verticalAlignment = Alignment.CenterVertically,
                    contentPadding = PaddingValues(
                        start = layout.startPadding,
                        top = rowPadding,
                        end = layout.endPadding,
                        bottom = layout.reflectionRoom + rowPadding,
                    ),
                ) {
                    // Items are keyed by appId, except an item whose recSource is "hero", which
                    // gets a fixed key. This keeps scroll position and per-item state with the
                    // right slot when the list changes.
                    items(
                        count = state.appInfoList.size,
                        key = { index ->
                            val item = state.appInfoList[index]
                            if (item.recSource == "hero") "HERO_SLOT" else item.appId
                        },
                    ) { index ->
                        val item = state.appInfoList[index]
                        val focused = index == focusIndex
                        val focusSpec = if (focused) SHELF_FOCUS_IN else SHELF_FOCUS_OUT
                        // Each tile animates its own focus progress between 0 and 1, with the spec
                        // switching as focus changes.
                        val focusProgress = animateFloatAsState(
                            targetValue = if (focused) 1f else 0f,
                            animationSpec = focusSpec,
                            label = "shelfFocus",
                        )
                        // Negative offsets mark tiles before the focus and positive ones tiles
                        // after it.
                        val offsetFromFocus = index - focusIndex
                        // With per-slot posing, the distance grows with each slot; otherwise it is
                        // only focused (0) or not (1). Every interpolation point after the first
                        // equals tilt or turn, so any unfocused card reaches the full value, and a
                        // focused card gets 0 when cardFocusedFlat is set.
                        val distance = when {
                            cardPosePerSlot -> abs(offsetFromFocus).toFloat()
                            focused -> 0f
                            else -> 1f
                        }
                        // The side flips the sign so cards before the focus lean one way and cards
                        // after it the other; the focused card uses +1.
                        val side = if (offsetFromFocus < 0) -1f else 1f
                        // Cards after the focus may use separate theme values, falling back to the
                        // shared ones when those are null.
                        val tilt = if (offsetFromFocus > 0) cardTiltAfter ?: cardTilt else cardTilt
                        val turn = if (offsetFromFocus > 0) cardTurnAfter ?: cardTurn else cardTurn
                        val focusedPose = if (cardFocusedFlat) 0f else 1f
                        val skew = animateFloatAsState(
                            targetValue = interpolateByDistance(distance, tilt * focusedPose, tilt, tilt, tilt) * side,
                            animationSpec = focusSpec,
                            label = "shelfSkew",
                        )
                        val rotation = animateFloatAsState(
                            targetValue = interpolateByDistance(distance, turn * focusedPose, turn, turn, turn) * side,
                            animationSpec = focusSpec,
                            label = "shelfTurn",
                        )
                        // One graphics layer per tile holds that tile's recorded reflection.
                        val reflectionLayer = rememberGraphicsLayer()
                        // The wide tile stays lifted while it is still shrinking, even after focus
                        // has left it, so it draws above its neighbours until the animation ends.
                        val lifted = focused || (wideActive && index == wideIndex)
                        Box(
                            modifier = (
                                if (index == wideIndex && wideProgress != null) {
                                    Modifier.shelfTileWidth(layout.tileWidth, layout.wideTileWidth, wideProgress)
                                } else {
                                    Modifier.width(layout.tileWidth)
                                }
                                )
                                .zIndex(if (lifted) 1f else 0f)
                                .shelfFocusPop(
                                    focusProgress,
                                    focusPop,
                                    focusPopWide,
                                    if (index == wideIndex) wideProgress else null,
                                    focusedScale,
                                )
                                .then(
                                    if (reflection != null) {
                                        Modifier.coverReflection(reflection, reflectionLayer, focusProgress, blurEffect)
                                    } else {
                                        Modifier
                                    },
                                )
                                .coverPose(skew, rotation, cameraDistance)
                                .then(
                                    if (focused && focusRequester != null) {
                                        // Only the focused tile carries the focus requester, so a
                                        // requestFocus from navigation lands on it.
                                        Modifier.focusRequester(focusRequester)
                                    } else {
                                        Modifier
                                    },
                                )
                                .onFocusChanged { if (it.isFocused) onFocusedIndexChanged(index) },
                        ) {
                            LibraryCarouselCard(
                                item = item,
                                focused = focused,
                                onClick = { onNavigate(index) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(2f / 3f),
                            )
                        }
                    }
                    // A spinner tile is appended while the filter holds more items than are
                    // loaded.
                    if (state.appInfoList.size < state.totalAppsInFilter) {
                        item {
                            Box(
                                modifier = Modifier
                                    .width(layout.tileWidth)
                                    .height(layout.tileWidth * 1.5f),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
                // The label is drawn at labelTop and left out entirely when the theme hides
                // titles.
                if (layout.showTitle) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset(y = layout.labelTop),
                    ) {
                        ShelfLabel(state, centeredIndex, layout, wideIndex, wideProgress, listState)
                    }
                }
            } else if (state.isLoading) {
                // Placeholder tiles while the library loads.
                val shelfWideFirst = PluviaTheme.shelfWideFirst
                // Six fixed placeholders with scrolling disabled; the first is wide when the theme
                // widens the first tile.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = layout.rowTop - rowPadding),
                    contentPadding = PaddingValues(
                        start = layout.startPadding,
                        top = rowPadding,
                        bottom = rowPadding,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(layout.spacing),
                    userScrollEnabled = false,
                ) {
                    items(6) { index ->
                        Box(
                            modifier = Modifier
                                .width(if (shelfWideFirst && index == 0) layout.wideTileWidth else layout.tileWidth)
                                .height(layout.tileWidth * 1.5f)
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                    PluviaTheme.shape(8.dp),
                                ),
                        )
                    }
                }
            }
        }
    }
    // The empty state shows only after loading has finished with no items.
    if (state.appInfoList.isEmpty() && !state.isLoading) {
        CarouselEmptyState()
    }
}

/** Measures the shelf rows, label strip and reflection room for the current pane. */
@Composable
private fun shelfLayout(
    topRoom: Dp,
    statusBarRoom: Dp,
    showFooter: Boolean,
    paneSize: IntSize,
): ShelfLayout {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // A zero pane size, before the first measurement, falls back to the screen dimensions.
    val paneWidth = if (paneSize.width > 0) {
        with(density) { paneSize.width.toDp() }
    } else {
        configuration.screenWidthDp.dp
    }
    val paneHeight = if (paneSize.height > 0) {
        with(density) { paneSize.height.toDp() }
    } else {
        configuration.screenHeightDp.dp
    }
    val themeLayout = PluviaTheme.layout
    val cardScale = PluviaTheme.cardScale
    // The footer room scales with the footer style's height factor.
    val footerRoom = if (showFooter) 56.dp * PluviaTheme.footerStyle.heightScale else 0.dp
    val bottomRoom = 8.dp + footerRoom + statusBarRoom
    val hideTitle = PluviaTheme.shelfHideTitle
    val showTitle = !hideTitle
    val showSubtitle = !hideTitle && !PluviaTheme.shelfHideSubtitle
    val labelRoom = when {
        hideTitle -> 0.dp
        showSubtitle -> SHELF_LABEL_ROOM
        else -> SHELF_TITLE_ROOM
    }
    // Sizes are authored against an 853.33 x 533.33 dp pane.
    val unit = minOf(paneHeight / 533.3333f, paneWidth / 853.3333f)
    val titleOffsetPx = PluviaTheme.shelfTitleOffsetPx
    // A negative title offset puts the label above the row; its size, scaled by unit, is the gap
    // between the label and the tiles.
    val titleAbove = titleOffsetPx < 0f
    val titleGap = abs(titleOffsetPx) * unit
    var titleRoom = if (!hideTitle) labelRoom + titleGap else 0.dp
    val availableHeight = paneHeight - bottomRoom
    val rowSpace = availableHeight - topRoom
    // The tile height is the smaller of the scaled design height and the row space left after the
    // title, but never below SHELF_MIN_TILE_HEIGHT. With unit 1, scale 1 and enough space it is
    // 199.5 dp, which gives 133 dp wide tiles.
    val tileHeight = minOf(unit * 199.5f * cardScale, rowSpace - titleRoom).coerceAtLeast(SHELF_MIN_TILE_HEIGHT)
    val tileWidth = tileHeight * (2f / 3f)
    // shelfRowAnchor places the row within its free space, with 0 at the top room and 1 flush with
    // the bottom; the theme offset then shifts it in scaled units.
    var rowTop = (rowSpace - tileHeight) * PluviaTheme.shelfRowAnchor + topRoom +
        PluviaTheme.shelfRowOffsetPx * unit
    // With the title above the row, its room is needed above the row rather than below, so
    // titleRoom is cleared for the bottom check.
    val roomAbove = if (titleAbove) titleRoom else 0.dp
    if (titleAbove) {
        titleRoom = 0.dp
    }
    // The bottom clamp runs before the top clamp, so when both cannot hold, the row keeps clear of
    // the top room and may run into the bottom room.
    if (rowTop + tileHeight + titleRoom > availableHeight) {
        rowTop = availableHeight - tileHeight - titleRoom
    }
    if (rowTop - roomAbove < topRoom) {
        rowTop = topRoom + roomAbove
    }
    // Start padding is 2.8 % of the pane width.
    val startPadding = paneWidth * 0.028f
    val reflection = themeLayout.coverReflection
    // The arguments are positional. The inset computed as half of the pane width minus a tile is
    // never below startPadding, and the available height is kept between 55 % and 100 % of the
    // pane. The label top sits labelRoom plus the gap above the row when the title is above, and
    // the gap below the tile bottom otherwise.
    return ShelfLayout(
        tileWidth,
        tileHeight,
        startPadding,
        ((paneWidth - tileWidth) / 2f).coerceAtLeast(startPadding),
        unit * 12f * cardScale,
        bottomRoom,
        availableHeight.coerceIn(paneHeight * 0.55f, paneHeight),
        rowTop,
        if (titleAbove) rowTop - titleGap - labelRoom else rowTop + tileHeight + titleGap,
        titleAbove,
        showTitle,
        showSubtitle,
        labelRoom,
        if (reflection != null) {
            // The reflection room is the faded share of a tile plus the gap plus both card
            // paddings; for example, fadeStop 0.4, a 200 dp tile and a 4 dp gap give 80 + 4 + 8 =
            // 92 dp.
            reflection.fadeStop.coerceIn(0f, 1f) * tileHeight +
                reflection.gapDp.coerceAtLeast(0f).dp +
                SHELF_CARD_VERTICAL_PADDING * 2f
        } else {
            0.dp
        },
    )
}

/** Slot that stacks the centered item above its neighbours. */
@Composable
internal fun CarouselItemSlot(
    index: Int,
    centeredIndex: State<Int>,
    modifier: Modifier = Modifier,
    content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit,
) {
    val centered = centeredIndex.value
    // Example: with centered 5, index 5 gets z 20, index 7 gets z 8 and index 20 gets z 0. With no
    // centered item (-1), every slot has distance 0 and gets z 20.
    val distance = if (centered >= 0) abs(index - centered) else 0
    Box(
        modifier = modifier.zIndex(if (distance == 0) 20f else (10f - distance).coerceAtLeast(0f)),
        content = content,
    )
}

/**
 * Centers a padded, elevated surface with a fixed message over the whole area.
 */
@Composable
internal fun CarouselEmptyState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.padding(horizontal = 24.dp),
            shape = PluviaTheme.shape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            shadowElevation = 8.dp,
        ) {
            Text(
                text = "No games found",
                modifier = Modifier.padding(24.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** Scrolls the carousel one item per mouse-wheel notch. */
internal fun Modifier.carouselMouseInput(listState: LazyListState): Modifier = pointerInput(listState) {
    // coroutineScope gives the event loop a scope for launching scrolls without pausing event
    // reading; each wheel notch launches its own scroll.
    coroutineScope {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Scroll) continue
                val change = event.changes.firstOrNull() ?: continue
                // The vertical wheel delta is preferred, and the horizontal one is used only when
                // the vertical one is zero.
                val delta = if (change.scrollDelta.y != 0f) change.scrollDelta.y else change.scrollDelta.x
                if (delta == 0f) continue
                change.consume()
                val step = if (delta > 0f) 1 else -1
                launch {
                    // Each step counts from the first visible item and never goes below index 0.
                    listState.animateScrollToItem((listState.firstVisibleItemIndex + step).coerceAtLeast(0))
                }
            }
        }
    }
}

/**
 * Piecewise-linear interpolation over the distance from the focused slot:
 * [at0] at 0, [at1] at 1, [at2] at 2 and [at3] from 3 on.
 */
internal fun interpolateByDistance(distance: Float, at0: Float, at1: Float, at2: Float, at3: Float): Float {
    // Example: distance 1.5 with at1 10 and at2 20 gives 10 + 10 x 0.5 = 15. Negative distances
    // act as 0, and from 3 on the result stays at at3.
    val d = distance.coerceAtLeast(0f)
    return if (d <= 1f) {
        at0 + (at1 - at0) * d
    } else if (d <= 2f) {
        at1 + (at2 - at1) * (d - 1f)
    } else {
        at2 + (at3 - at2) * (d - 2f).coerceIn(0f, 1f)
    }
}

/** Animates a tile's width between [narrow] and [wide] by [progress]. */
private fun Modifier.shelfTileWidth(narrow: Dp, wide: Dp, progress: State<Float>): Modifier =
    layout { measurable, constraints ->
        val narrowPx = narrow.toPx()
        // Example: narrow 200 px, wide 300 px and progress 0.4 give 240 px, clamped to the
        // incoming constraints before the child is measured at exactly that width.
        val width = (narrowPx + (wide.toPx() - narrowPx) * progress.value).roundToInt()
            .coerceIn(constraints.minWidth, constraints.maxWidth)
        val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
        layout(placeable.width, placeable.height) {
            placeable.place(0, 0)
        }
    }

/**
 * Lets the content draw [room] below its reported bounds: it is measured
 * taller and reports a height reduced by [room].
 */
private fun Modifier.overhangBottom(room: Dp): Modifier = layout { measurable, constraints ->
    val roomPx = room.roundToPx()
    // An unbounded height stays unbounded; a bounded one grows by the room.
    val maxHeight = if (constraints.hasBoundedHeight) constraints.maxHeight + roomPx else Int.MAX_VALUE
    val placeable = measurable.measure(constraints.copy(maxHeight = maxHeight))
    // Example: a 500 px child with 184 px of room reports 316 px and draws the rest outside its
    // reported bounds; the reported height never drops below 0.
    layout(placeable.width, (placeable.height - roomPx).coerceAtLeast(0)) {
        placeable.place(0, 0)
    }
}

/** Scales a focused card by the pop factor, blended towards [popWide] as the wide tile grows. */
private fun Modifier.shelfFocusPop(
    focusProgress: State<Float>,
    pop: Float,
    popWide: Float,
    wideProgress: State<Float>?,
    focusedScale: Float,
): Modifier = graphicsLayer {
    // Example: pop 1.05, popWide 1.02, wide progress 0.5 and focusedScale 1 give 1.035. At focus
    // progress 0.5 the scale is 1 + 0.035 x 0.5 = 1.0175, and an unfocused card stays at 1.
    val focusedPop = (pop + (popWide - pop) * (wideProgress?.value ?: 0f)) * focusedScale
    val scale = (focusedPop - 1f) * focusProgress.value + 1f
    // graphicsLayer scales around its default center pivot, so the card grows evenly on all sides
    // into its padding.
    scaleX = scale
    scaleY = scale
}
