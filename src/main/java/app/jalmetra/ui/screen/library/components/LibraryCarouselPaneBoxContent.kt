/*
 * Fills the library pane with a backdrop and then one of four contents: the shelf layout, a
 * snapping carousel of library items, a row of placeholder tiles, or an empty state. The branches
 * are checked in that order, so a non-null shelfLayout wins even when the list is empty or
 * loading. The backdrop and the carousel items share settledBackdropItem, so the backdrop follows
 * whichever item the items set there. In shelf mode the pane also writes its measured size into
 * shelfPaneSize for the caller.
 */
package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.data.LibraryState

/**
 * The Dp and pixel forms of slot width and spacing arrive as separate parameters, and nothing here
 * converts one into the other; the carousel forwards both to each item exactly as given.
 */
@Suppress("DEPRECATION")
@Composable
internal fun BoxScope.LibraryCarouselPaneBoxContent(
    shelf: Boolean,
    shelfPaneSize: MutableState<IntSize>,
    state: LibraryState,
    shelfLayout: ShelfLayout?,
    listState: LazyListState,
    centeredIndexState: State<Int>,
    shelfLeadsWithRec: Boolean,
    shelfWideIndex: Int,
    shelfWideProgress: State<Float>?,
    onNavigate: (Int) -> Unit,
    firstCarouselItemFocusRequester: FocusRequester?,
    focusTargetListIndex: Int?,
    onFocusedIndexChanged: (Int) -> Unit,
    carouselItemSpacing: Dp,
    centeredSlotHorizontalPadding: Dp,
    carouselTopMargin: Dp,
    carouselBottomMargin: Dp,
    carouselItemSlotWidth: Dp,
    itemContainerHeight: Dp,
    carouselItemSlotWidthPx: Float,
    carouselItemSpacingPx: Float,
    cardWidthPx: Float,
    firstTileOffsetPx: Float,
    cameraDistancePx: Float,
    cardWidth: Dp,
    cardHeight: Dp,
    centeredHorizontalPadding: Dp,
    settledBackdropItem: MutableState<LibraryItem?>,
    cardTopPadding: Dp,
) {
    // The size is only reported when shelf is true; otherwise the modifier is empty and
    // shelfPaneSize keeps whatever value it last held.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(
                if (shelf) Modifier.onSizeChanged { shelfPaneSize.value = it }
                else Modifier,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so that every later child of the Box is stacked above it. Hero mode, a hero
        // height and full resolution are all switched on together only when a shelf layout exists;
        // otherwise hero and heroHeight are both null.
        LibraryDynamicBackdrop(
            item = settledBackdropItem.value,
            imageRefreshCounter = state.imageRefreshCounter,
            modifier = Modifier.fillMaxSize(),
            hero = if (shelfLayout != null) SHELF_HERO else null,
            heroHeight = shelfLayout?.artHeight,
            fullResolution = shelfLayout != null,
        )
        // The shelf receives the same listState and centered index that the plain carousel would
        // use, plus only the appId of the settled backdrop item.
        if (shelfLayout != null) {
            LibraryShelf(
                state = state,
                listState = listState,
                layout = shelfLayout,
                centeredIndex = centeredIndexState,
                leadsWithRecommendation = shelfLeadsWithRec,
                wideIndex = shelfWideIndex,
                wideProgress = shelfWideProgress,
                settledAppId = settledBackdropItem.value?.appId,
                onNavigate = onNavigate,
                focusRequester = firstCarouselItemFocusRequester,
                focusTargetListIndex = focusTargetListIndex,
                onFocusedIndexChanged = onFocusedIndexChanged,
            )
        } else if (state.appInfoList.isNotEmpty()) {
            // Built from the same listState as the row, so a fling ends snapped to an item rather
            // than between two.
            val carouselFlingBehavior = rememberSnapFlingBehavior(listState)
            // Both ends get the same horizontal inset, so the first and last slots sit the same
            // distance from the pane edges.
            val carouselContentPadding = PaddingValues(
                start = centeredSlotHorizontalPadding,
                top = carouselTopMargin,
                end = centeredSlotHorizontalPadding,
                bottom = carouselBottomMargin,
            )
            LazyRow(
                modifier = Modifier.fillMaxSize().carouselMouseInput(listState),
                state = listState,
                contentPadding = carouselContentPadding,
                flingBehavior = carouselFlingBehavior,
                horizontalArrangement = Arrangement.spacedBy(carouselItemSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The hero recommendation is keyed by a fixed string, so it keeps its identity
                // even if a different app fills it; every other item is keyed by its appId.
                // LazyRow needs distinct keys, so at most one item may have recSource "hero" and
                // the other appIds must not repeat. For example, a hero with appId 5 next to a
                // plain item 5 gives the keys "HERO_SLOT" and 5, which do not clash.
                items(
                    count = state.appInfoList.size,
                    key = { index -> state.appInfoList[index].let { item -> if (item.recSource == "hero") "HERO_SLOT" else item.appId } },
                ) { index ->
                    LibraryCarouselPaneItemContent(
                        state = state,
                        firstCarouselItemFocusRequester = firstCarouselItemFocusRequester,
                        focusTargetListIndex = focusTargetListIndex,
                        centeredIndexState = centeredIndexState,
                        listState = listState,
                        carouselItemSlotWidth = carouselItemSlotWidth,
                        itemContainerHeight = itemContainerHeight,
                        carouselItemSlotWidthPx = carouselItemSlotWidthPx,
                        carouselItemSpacingPx = carouselItemSpacingPx,
                        cardWidthPx = cardWidthPx,
                        firstTileOffsetPx = firstTileOffsetPx,
                        cameraDistancePx = cameraDistancePx,
                        cardTopPadding = cardTopPadding,
                        cardWidth = cardWidth,
                        cardHeight = cardHeight,
                        onNavigate = onNavigate,
                        onFocusedIndexChanged = onFocusedIndexChanged,
                        settledBackdropItem = settledBackdropItem,
                        index = index,
                    )
                }
                // A trailing loading tile marks items that are not loaded yet. With 40 of 120
                // loaded, the tile sits at index 40. Once all 120 are loaded, no tile is added.
                if (state.appInfoList.size < state.totalAppsInFilter) {
                    item {
                        LibraryCarouselPaneLoadingTile(
                            carouselItemSlotWidth = carouselItemSlotWidth,
                        )
                    }
                }
            }
        } else if (state.isLoading) {
            // Reached only when there is no shelf and the list is empty. This row uses
            // centeredHorizontalPadding and a fixed 12.dp gap, and it has neither snap flinging
            // nor mouse input.
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = centeredHorizontalPadding,
                    top = carouselTopMargin,
                    end = centeredHorizontalPadding,
                    bottom = carouselBottomMargin,
                ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Placeholder tiles shown while the library is still loading
                items(6) { _ ->
                    val colorScheme = MaterialTheme.colorScheme
                    // Each placeholder takes the size of a real card slot, so the row keeps the
                    // same height and rhythm when real items replace it.
                    Box(
                        modifier = Modifier
                            .width(cardWidth)
                            .height(itemContainerHeight),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        androidx.compose.foundation.layout.Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Stands in for the card artwork at the full card height.
                            androidx.compose.foundation.layout.Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(cardHeight)
                                    .background(
                                        color = colorScheme.surfaceContainerHigh,
                                        shape = RoundedCornerShape(12.dp),
                                    ),
                            )
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))
                            // A title bar four fifths of the card width, in the stronger container
                            // colour so it stands out from the block above.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.8f)
                                    .height(12.dp)
                                    .background(
                                        color = colorScheme.surfaceContainerHighest,
                                        shape = RoundedCornerShape(4.dp),
                                    ),
                            )
                        }
                    }
                }
            }
        } else {
            // Shown only when there is no shelf layout, no items and no load in progress.
            CarouselEmptyState()
        }
    }
}
