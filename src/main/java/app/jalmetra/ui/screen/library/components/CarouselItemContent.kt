/*
 * Draws one tile of a horizontally scrolling carousel of library items, turning, scaling and
 * shifting it in 3D by how far its center sits from the viewport center. The class holds the
 * shared list state, sizes and callbacks once, and invoke is then called for each index from the
 * lazy list's item content. Each call derives tilt input from the list layout in a derived state
 * and reads it inside a graphics layer, so scrolling redraws the tile without recomposing it. The
 * wrapped AppItem reports focus and clicks back through the two callbacks.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.data.communityCompatibilityFor
import app.jalmetra.ui.data.statsFor
import app.jalmetra.ui.enums.PaneType

import kotlin.math.abs
import kotlin.math.min

/**
 * Pixel sizes feed the graphics layer math, while the Dp sizes drive layout; the shown code does
 * not convert one into the other.
 */
internal class CarouselItemContent(
    private val state: LibraryState,
    private val firstCarouselItemFocusRequester: FocusRequester?,
    private val focusTargetListIndex: Int?,
    private val centeredIndexState: State<Int>,
    private val carouselItemSlotWidth: Dp,
    private val itemContainerHeight: Dp,
    private val listState: LazyListState,
    private val carouselItemSlotWidthPx: Float,
    private val carouselItemSpacingPx: Float,
    private val cardWidthPx: Float,
    private val firstTileOffsetPx: Float,
    private val cameraDistancePx: Float,
    private val cardTopPadding: Dp,
    private val cardWidth: Dp,
    private val cardHeight: Dp,
    private val onFocusedIndexChanged: (Int) -> Unit,
    private val onNavigate: (String) -> Unit,
    private val settledBackdropItemDelegate: MutableState<LibraryItem?>
) {
    /**
     * i must be a valid index into state.appInfoList, or the lookup on the next line throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
                val item = state.appInfoList[i]
                // Keyed on i so a reused slot rebuilds its derived state for the new index;
                // derivedStateOf reads listState.layoutInfo and notifies readers only when the
                // computed input differs from the previous one.
                val tiltInputState =
                    remember(i) {
                        derivedStateOf {
                            val layoutInfo = listState.layoutInfo
                            val viewportCenterPx =
                                (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
                            // The floor of 1 keeps the later division by the span finite when the
                            // viewport has no size yet.
                            val viewportSpanPx =
                                (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset)
                                    .toFloat()
                                    .coerceAtLeast(1f)
                            val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
                            // An item missing from visibleItemsInfo falls back to the viewport
                            // center, giving a distance of zero and thus no tilt.
                            val itemCenterPx =
                                itemInfo
                                    ?.let { visible -> visible.offset + visible.size / 2f }
                                    ?: viewportCenterPx
                            val distanceFromCenterPx = itemCenterPx - viewportCenterPx
                            val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
                            // True only for index 0 while the list still shows its first item; it
                            // later adds firstTileOffsetPx to that tile's shift.
                            val isFirstItemAtStart =
                                i == 0 && firstVisibleItem != null && firstVisibleItem.index == 0
                            CarouselTiltInput(
                                distanceFromCenterPx = distanceFromCenterPx,
                                viewportSpanPx = viewportSpanPx,
                                isFirstItemAtStart = isFirstItemAtStart,
                            )
                        }
                    }
                // Only the tile at focusTargetListIndex gets the requester, so outside code can
                // move focus to that tile; a null requester or index leaves every tile without
                // one.
                val appItemModifier =
                    Modifier
                        .fillMaxSize()
                        .then(
                            if (
                                firstCarouselItemFocusRequester != null &&
                                focusTargetListIndex != null &&
                                i == focusTargetListIndex
                            ) {
                                Modifier.focusRequester(firstCarouselItemFocusRequester)
                            } else {
                                Modifier
                            },
                        )
                CarouselItemSlot(
                    index = i,
                    centeredIndex = centeredIndexState,
                    modifier =
                        Modifier
                            .width(carouselItemSlotWidth)
                            .height(itemContainerHeight),
                ) {
                    // Unbounded wrapContentHeight lets the content keep the full
                    // itemContainerHeight even when the slot's constraints are smaller, anchored
                    // at the top.
                    val baseModifier =
                        Modifier
                            .align(Alignment.TopCenter)
                            .wrapContentHeight(
                                align = Alignment.Top,
                                unbounded = true,
                            ).width(carouselItemSlotWidth)
                            .height(itemContainerHeight)
                    // This block runs at draw time, so reading tiltInputState here makes scroll
                    // changes redraw the layer rather than recompose the item.
                    val graphicsModifier = baseModifier.graphicsLayer {
                        val tiltInput = tiltInputState.value
                        val distanceFromCenterPx = tiltInput.distanceFromCenterPx
                        // For example, 300 px right of center in a 1200 px viewport gives 0.25.
                        val viewportTiltNorm = (distanceFromCenterPx / tiltInput.viewportSpanPx).coerceIn(-1f, 1f)

                        // Distance from the viewport center measured in whole tile widths
                        val maxTileShiftPx = (carouselItemSlotWidthPx + carouselItemSpacingPx).coerceAtLeast(1f)
                        // For example, a 200 px slot plus 20 px spacing gives 220 px per step, so
                        // a tile 440 px from center is 2 steps out.
                        val tiltSteps = abs(distanceFromCenterPx) / maxTileShiftPx
                        // Tiles left of center turn one way, tiles right of center the other; near the center no tilt
                        val yaw =
                            if (viewportTiltNorm < -0.03f) {
                                1f
                            } else if (viewportTiltNorm > 0.03f) {
                                -1f
                            } else {
                                0f
                            }
                        // The angle rises linearly over the first step, by 0.2 per step over the
                        // second and by 0.15 beyond, then is scaled to degrees and capped at 79.
                        // For example, 0.5 steps gives about 15.0°, 2 steps gives 1.2 × 30.061367
                        // ≈ 36.1°, and the cap is reached near 11.5 steps.
                        val rollWidth =
                            min(
                                min(
                                    (if (tiltSteps <= 1f) {
                                        tiltSteps
                                    } else if (tiltSteps <= 2f) {
                                        1f + (tiltSteps - 1f) * 0.2f
                                    } else {
                                        1.2f + (tiltSteps - 2f) * 0.15f
                                    }),
                                    79f,
                                ) * 30.061367f,
                                79f,
                            )
                        // Passes the step distance to interpolateByDistance with four scale
                        // values, largest first, so the centered tile is drawn at 1.04 at most.
                        val designScale = interpolateByDistance(
                            tiltSteps,
                            1.04f,
                            0.91f,
                            0.86f,
                            0.80f,
                        )
                        // The sign comes from yaw, so a tile inside the dead zone stays flat even
                        // when rollWidth is not zero.
                        val rollY = yaw * rollWidth
                        // The shift grows with distance and with the turn angle. For example, 1
                        // step out gives rollWidth 30.06, a ratio of 1 and a spread of about
                        // 0.1085, so a 300 px card moves about 32.5 px toward the side given by
                        // yaw. A tile in the dead zone gets no shift, even firstTileOffsetPx.
                        val viewportOffsetPx = if (yaw != 0f) {
                            val stackSpread = 0.028464798f + tiltSteps * 0.08f
                            val endOverscrollPx = if (tiltInput.isFirstItemAtStart) {
                                firstTileOffsetPx
                            } else {
                                0f
                            }
                            (yaw * cardWidthPx * stackSpread * (rollWidth / 30.061367f)) + endOverscrollPx
                        } else {
                            0f
                        }
                        scaleX = designScale
                        scaleY = designScale
                        rotationY = rollY
                        translationX = viewportOffsetPx
                        cameraDistance = cameraDistancePx
                        // With clipping off, the turned and scaled card can draw past the layer
                        // bounds; Offscreen renders the layer into its own buffer before it is
                        // composited.
                        clip = false
                        compositingStrategy = CompositingStrategy.Offscreen
                    }
                    Box(
                        modifier = graphicsModifier,
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Places the card of fixed size at cardTopPadding below the slot top;
                        // AppItem fills it through fillMaxSize in appItemModifier.
                        Box(
                            modifier =
                                Modifier
                                    .align(Alignment.TopCenter)
                                    .padding(top = cardTopPadding)
                                    .width(cardWidth)
                                    .height(cardHeight),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A click first reports the index, then navigates by appId, while
                            // focus only reports the index. Compatibility is looked up by item
                            // name, not appId. The outline glows only when the settled backdrop
                            // item has the same appId, and it stays off while that item is null.
                            AppItem(
                                    modifier = appItemModifier,
                                    appInfo = item,
                                    onClick = {
                                        onFocusedIndexChanged(i)
                                        onNavigate(item.appId)
                                    },
                                    onFocus = {
                                        onFocusedIndexChanged(i)
                                    },
                                    paneType = PaneType.GRID_CAPSULE,
                                    imageRefreshCounter = state.imageRefreshCounter,
                                    compatibilityStatus = state.compatibilityMap[item.name],
                                    communitySummary = state.communityCompatibilityFor(item),
                                    stats = state.statsFor(item),
                                    showVirtualQuitHover = false,
                                    showFocusRing = false,
                                    glowSelectedOutline = settledBackdropItemDelegate.value?.appId == item.appId,
                                    compactLayout = false
                                )
                        }
                    }
                }
    }
}
