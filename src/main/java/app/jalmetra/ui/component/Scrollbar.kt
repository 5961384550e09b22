/*
 * Wraps a lazy grid's content in a Box and overlays a vertical scrollbar. The thumb's length and
 * position are estimates built from the grid's layout info, with row height averaged over the
 * visible items only. While the grid scrolls on its own, its scroll state drives the thumb. While
 * the thumb is dragged, a local progress value drives both the thumb and the grid, which jumps to
 * the matching row. Shared flags animate the width and visibility: scrolling or dragging widens
 * the thumb and shows grip lines, and timed effects fade the bar out after hideDelay. Tapping the
 * track animates the grid to the row under the tap.
 */
package app.jalmetra.ui.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * thumbWidth is the resting width and thumbWidthDragged the width while active. minThumbHeight
 * sets a floor on the thumb length, and hideDelay is in milliseconds. The content is composed
 * first, so the bar draws above it.
 */
@Composable
fun Scrollbar(
    listState: LazyGridState,
    modifier: Modifier = Modifier,
    thumbColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
    trackColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    thumbWidth: Dp = 4.dp,
    thumbWidthDragged: Dp = 10.dp,
    minThumbHeight: Dp = 48.dp,
    hideDelay: Long = 1500L,
    content: @Composable BoxScope.() -> Unit
) {
    val scope = rememberCoroutineScope()
    // Set true by position changes or a drag start. It is cleared only after hideDelay, and only
    // if no drag or scroll is active at that moment.
    var scrollbarVisible by remember { mutableStateOf(false) }
    // While true, the thumb position comes from dragThumbProgress instead of the grid-derived
    // thumbProgress.
    var isDragging by remember { mutableStateOf(false) }
    // Tracks scrolling that is not a drag, and stays true for 300 ms after the scroll stops.
    var isScrolling by remember { mutableStateOf(false) }
    // Measured by onSizeChanged on the track. It stays zero until the first layout, so the first
    // frame's thumb is only minThumbHeight tall.
    var containerHeightPx by remember { mutableFloatStateOf(0f) }
    var dragThumbProgress by remember { mutableFloatStateOf(0f) }
    // These snapshots are taken at drag start, so the progress-to-row mapping stays fixed while
    // the grid moves under the drag.
    var dragSpanCount by remember { mutableStateOf(1) }
    var dragTotalRows by remember { mutableStateOf(1) }
    var dragTotalItems by remember { mutableStateOf(0) }

    // Reading layout info and scroll position here recomposes this function on every scroll frame.
    val layoutInfo = listState.layoutInfo
    val totalItems = layoutInfo.totalItemsCount
    val visibleItems = layoutInfo.visibleItemsInfo
    val viewportHeight = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset).toFloat()
    val isScrollInProgress = listState.isScrollInProgress
    val firstVisibleIndex = listState.firstVisibleItemIndex
    val firstVisibleOffset = listState.firstVisibleItemScrollOffset

    // Counts the visible items that share the first visible item's y offset, which is the width of
    // the first row. For example, three items at y = 0 give 3.
    val spanCount = run {
        if (visibleItems.isEmpty()) 1
        else visibleItems.count { it.offset.y == visibleItems.first().offset.y }.coerceAtLeast(1)
    }
    // Falls back to a fixed height when nothing is visible, so the pixel math below never divides
    // by zero items.
    val avgItemHeight = run {
        if (visibleItems.isEmpty()) 100f
        else visibleItems.sumOf { it.size.height }.toFloat() / visibleItems.size
    }

    // Ceiling division, so a partial last row counts: 10 items with 3 per row give 4 rows.
    val totalRows = (totalItems + spanCount - 1) / spanCount

    // Recomputed only when one of the listed keys changes. It estimates scrolled pixels over the
    // maximum scroll. Example: 100 items, 4 per row, 200 px average height, 1000 px viewport gives
    // 25 rows and 5000 px in total, so maxScroll is 4000. First index 20 is row 5, and with a 50
    // px offset that is 1050 / 4000 ≈ 0.26.
    val thumbProgress = remember(firstVisibleIndex, firstVisibleOffset, totalItems, viewportHeight) {
        if (totalItems == 0 || visibleItems.isEmpty()) return@remember 0f
        val rows = (totalItems + spanCount - 1) / spanCount
        val firstRow = listState.firstVisibleItemIndex / spanCount
        val firstRowOffset = listState.firstVisibleItemScrollOffset
        val scrollPixels = firstRow * avgItemHeight + firstRowOffset
        val totalPixels = rows * avgItemHeight
        // The floor of 1 keeps the division positive when the content is no taller than the
        // viewport.
        val maxScroll = (totalPixels - viewportHeight).coerceAtLeast(1f)
        (scrollPixels / maxScroll).coerceIn(0f, 1f)
    }

    // Viewport height over estimated content height sets the thumb length. With 1000 px over 5000
    // px the thumb fills 0.2 of the track. The lower clamp keeps it at least 5% before
    // minThumbHeight applies.
    val visibleRatio = run {
        if (totalItems == 0 || visibleItems.isEmpty() || viewportHeight <= 0f) 1f
        else {
            val totalHeight = totalRows * avgItemHeight
            if (totalHeight <= 0f) 1f
            else (viewportHeight / totalHeight).coerceIn(0.05f, 1f)
        }
    }

    val isActive = isDragging || isScrolling
    // A damping ratio below 1 lets the width overshoot slightly as it widens or narrows.
    val animatedThumbWidth by animateDpAsState(
        targetValue = if (isActive) thumbWidthDragged else thumbWidth,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "thumbWidth"
    )

    // Stays at full opacity during a drag even if a hide timer has cleared scrollbarVisible.
    val scrollbarAlpha by animateFloatAsState(
        targetValue = if (scrollbarVisible || isDragging) 1f else 0f,
        animationSpec = tween(200),
        label = "scrollbarAlpha"
    )

    val grabIconAlpha by animateFloatAsState(
        targetValue = if (isActive) 1f else 0f,
        animationSpec = tween(150),
        label = "grabHandleAlpha"
    )

    // The effect restarts whenever isScrollInProgress flips. If a scroll resumes within 300 ms,
    // the relaunch cancels the pending reset. A scroll that starts during a drag leaves
    // isScrolling unchanged.
    LaunchedEffect(isScrollInProgress) {
        if (isScrollInProgress && !isDragging) {
            isScrolling = true
        } else if (!isScrollInProgress) {
            delay(300)
            isScrolling = false
        }
    }

    // Every position change restarts this effect, which cancels the earlier timer. The bar
    // therefore hides hideDelay after the last movement, unless a drag or scroll is still active.
    LaunchedEffect(firstVisibleIndex, firstVisibleOffset) {
        // When every item is already visible there is nothing to scroll, so the bar is never
        // shown.
        if (totalItems <= visibleItems.size) return@LaunchedEffect
        scrollbarVisible = true
        delay(hideDelay)
        if (!isDragging && !isScrolling) {
            scrollbarVisible = false
        }
    }

    val showScrollbar = totalItems > visibleItems.size

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content()

        // Once the bar has fully faded, the overlay leaves composition, so taps and drags reach
        // nothing there.
        if (showScrollbar && scrollbarAlpha > 0f) {
            val density = LocalDensity.current
            val minThumbHeightPx = with(density) { minThumbHeight.toPx() }
            // Visible ratio controls thumb length; progress drives position.
            val thumbHeightPx = (containerHeightPx * visibleRatio).coerceAtLeast(minThumbHeightPx)
            // This is the track length the thumb's top edge can travel. Example: an 800 px track
            // with ratio 0.2 gives a 160 px thumb and 640 px of space, so progress 0.26 places the
            // thumb about 168 px down.
            val scrollableSpacePx = (containerHeightPx - thumbHeightPx).coerceAtLeast(0f)
            val activeThumbOffset = if (isDragging) dragThumbProgress else thumbProgress
            val thumbOffsetPx = activeThumbOffset * scrollableSpacePx
            val thumbHeightDp = with(density) { thumbHeightPx.toDp() }
            // The pointerInput(Unit) blocks start once and are never restarted. These holders let
            // their lambdas read the latest values instead of those from the first composition.
            val currentTotalItems by rememberUpdatedState(totalItems)
            val currentSpanCount by rememberUpdatedState(spanCount)
            val currentTotalRows by rememberUpdatedState(totalRows)
            val currentThumbProgress by rememberUpdatedState(thumbProgress)
            val currentScrollableSpacePx by rememberUpdatedState(scrollableSpacePx)

            // A 24 dp touch area with 4 dp end padding; the track and thumb drawn inside it are
            // narrower.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(24.dp)
                    .padding(end = 4.dp)
                    .alpha(scrollbarAlpha)
                    .onSizeChanged { containerHeightPx = it.height.toFloat() }
                    .pointerInput(Unit) {
                        // The tap's fraction of the track height picks a row, and the first item
                        // of that row becomes the target. On an 800 px track with 25 rows, a tap
                        // at 400 px gives 0.5 × 24 = row 12, which is index 48 at 4 per row.
                        detectTapGestures { tapOffset ->
                            val progress = (tapOffset.y / containerHeightPx).coerceIn(0f, 1f)
                            val targetRow = (progress * (currentTotalRows - 1)).roundToInt()
                            val targetIndex = targetRow * currentSpanCount
                            scope.launch {
                                // The upper bound clamps the target when the last row is partial.
                                listState.animateScrollToItem(targetIndex.coerceIn(0, currentTotalItems - 1))
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        // Each drag event converts its pixel delta into a progress delta over the
                        // scrollable space and accumulates it in dragThumbProgress, clamped to
                        // 0..1. The result maps to a row using the snapshots taken at drag start.
                        detectDragGestures(
                            onDragStart = {
                                dragSpanCount = currentSpanCount
                                dragTotalRows = currentTotalRows
                                dragTotalItems = currentTotalItems
                                dragThumbProgress = currentThumbProgress
                                isDragging = true
                                scrollbarVisible = true
                            },
                            onDragEnd = {
                                isDragging = false
                                scope.launch {
                                    // This runs in the composition scope, so a later drag does not
                                    // cancel it. It hides the bar only if no scroll is running
                                    // when the delay ends.
                                    delay(hideDelay)
                                    if (!isScrolling) scrollbarVisible = false
                                }
                            },
                            onDragCancel = {
                                isDragging = false
                                scope.launch {
                                    // A cancelled drag gets the same delayed hide as a finished
                                    // one.
                                    delay(hideDelay)
                                    if (!isScrolling) scrollbarVisible = false
                                }
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                val safeScrollable = currentScrollableSpacePx.coerceAtLeast(1f)
                                val deltaProgress = dragAmount.y / safeScrollable
                                dragThumbProgress = (dragThumbProgress + deltaProgress).coerceIn(0f, 1f)
                                val maxRow = (dragTotalRows - 1).coerceAtLeast(0)
                                val targetRow = (dragThumbProgress * maxRow).roundToInt()
                                val targetIndex = (targetRow * dragSpanCount).coerceIn(0, dragTotalItems - 1)
                                scope.launch {
                                    // The jump has no animation, so the grid follows the finger.
                                    // Each drag event launches its own scroll.
                                    listState.scrollToItem(
                                        index = targetIndex.coerceAtLeast(0),
                                    )
                                }
                            }
                        )
                    }
            ) {
                // The track spans the full height and shares the thumb's animated width, so the
                // two widen together.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(animatedThumbWidth)
                        .clip(RoundedCornerShape(50))
                        .background(trackColor)
                )

                // The thumb sits at the top edge and is moved down in pixels. Its height comes
                // from thumbHeightPx, converted to dp.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset {
                            IntOffset(
                                x = 0,
                                y = thumbOffsetPx.roundToInt(),
                            )
                        }
                        .width(animatedThumbWidth)
                        .height(thumbHeightDp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    thumbColor,
                                    thumbColor.copy(alpha = thumbColor.alpha * 0.8f)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The grip lines are left out of composition once their fade-out finishes.
                    if (grabIconAlpha > 0f) {
                        Column(
                            modifier = Modifier.alpha(grabIconAlpha),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Three short bars, 2 dp apart, centred in the thumb as a grip.
                            repeat(3) {
                                Box(
                                    modifier = Modifier
                                        .width(6.dp)
                                        .height(1.5.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
