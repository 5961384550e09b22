package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.component.GameStatsRow
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.data.GameCardStats
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.ui.theme.PluviaTheme

import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

/** What a carousel tile's tilt is worked out from: its distance to the viewport's middle. */
data class CarouselTiltInput(
    val distanceFromCenterPx: Float,
    val viewportSpanPx: Float,
    val isFirstItemAtStart: Boolean,
)

/**
 * [item]'s artwork for [paneType], trying the fallback when the first image fails; the name
 * stands in until an image shows, and for games without artwork.
 */
@Composable
internal fun GameArtwork(item: LibraryItem, paneType: PaneType, refreshCounter: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val urls = remember(item.appId, paneType, refreshCounter) { getGridImageUrl(context, item, paneType) }
    var url by remember(urls) { mutableStateOf(urls.primary) }
    Box(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        Text(
            text = if (item.isRecTeaser) stringResource(R.string.rec_teaser_title) else item.name,
            modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        if (url.isNotEmpty()) {
            CoilImage(
                imageModel = { url },
                modifier = Modifier.fillMaxSize(),
                imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                failure = { if (url == urls.primary && urls.fallback.isNotEmpty()) url = urls.fallback },
            )
        }
    }
}

/** A cover card of the carousel and shelf; [focused] draws it with the focus colour's border. */
@Composable
fun LibraryCarouselCard(item: LibraryItem, focused: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = PluviaTheme.shape(12.dp)
    GameArtwork(
        item = item,
        paneType = PaneType.GRID_CAPSULE,
        refreshCounter = 0,
        modifier = modifier
            .clip(shape)
            .then(if (focused) Modifier.border(3.dp, PluviaTheme.colors.focus, shape) else Modifier)
            .ringClickable(shape = shape, onClick = onClick),
    )
}

/**
 * A game's tile in the library: its artwork (a portrait capsule, or a wide banner for
 * [PaneType.GRID_HERO]) with its name, install state, the community's verdict and its stats
 * below unless [compactLayout]. [glowSelectedOutline] marks the tile the backdrop follows.
 */
@Composable
fun AppItem(
    modifier: Modifier,
    appInfo: LibraryItem,
    onClick: () -> Unit,
    onFocus: () -> Unit,
    paneType: PaneType,
    imageRefreshCounter: Long,
    compatibilityStatus: CommunityCompatibilitySummary?,
    communitySummary: CommunityCompatibilitySummary?,
    stats: GameCardStats?,
    showVirtualQuitHover: Boolean,
    showFocusRing: Boolean,
    glowSelectedOutline: Boolean,
    compactLayout: Boolean,
) {
    val shape = PluviaTheme.shape(10.dp)
    val outline = if (glowSelectedOutline) Modifier.border(2.dp, PluviaTheme.colors.focus, shape) else Modifier
    Column(
        modifier = modifier
            .onFocusChanged { if (it.isFocused) onFocus() }
            .then(if (showFocusRing) Modifier.ringClickable(shape = shape, onClick = onClick) else Modifier.clickable(onClick = onClick)),
    ) {
        GameArtwork(
            item = appInfo,
            paneType = paneType,
            refreshCounter = imageRefreshCounter,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (paneType == PaneType.GRID_HERO) 920f / 430f else 2f / 3f)
                .clip(shape)
                .then(outline),
        )
        if (!compactLayout) {
            Text(
                text = appInfo.name,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val verdict = (communitySummary ?: compatibilityStatus)?.takeIf { it.verdictLoaded }?.verdict
            val status = when {
                appInfo.isRecommended -> appInfo.recPrice.orEmpty()
                appInfo.isInstalled -> stringResource(R.string.library_installed)
                else -> stringResource(R.string.library_not_installed)
            }
            Text(
                text = listOfNotNull(status.takeIf { it.isNotEmpty() }, verdict?.let { stringResource(it.label) }).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            GameStatsRow(stats, MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** One tile of the classic carousel, as [CarouselItemContent] draws it; a click opens the tile's game. */
@Composable
internal fun LazyItemScope.LibraryCarouselPaneItemContent(
    state: LibraryState,
    firstCarouselItemFocusRequester: FocusRequester?,
    focusTargetListIndex: Int?,
    centeredIndexState: State<Int>,
    listState: LazyListState,
    carouselItemSlotWidth: Dp,
    itemContainerHeight: Dp,
    carouselItemSlotWidthPx: Float,
    carouselItemSpacingPx: Float,
    cardWidthPx: Float,
    firstTileOffsetPx: Float,
    cameraDistancePx: Float,
    cardTopPadding: Dp,
    cardWidth: Dp,
    cardHeight: Dp,
    onNavigate: (Int) -> Unit,
    onFocusedIndexChanged: (Int) -> Unit,
    settledBackdropItem: MutableState<LibraryItem?>,
    index: Int,
) {
    CarouselItemContent(
        state, firstCarouselItemFocusRequester, focusTargetListIndex, centeredIndexState, carouselItemSlotWidth,
        itemContainerHeight, listState, carouselItemSlotWidthPx, carouselItemSpacingPx, cardWidthPx, firstTileOffsetPx,
        cameraDistancePx, cardTopPadding, cardWidth, cardHeight, onFocusedIndexChanged,
        { appId -> onNavigate(state.appInfoList.indexOfFirst { it.appId == appId }) },
        settledBackdropItem,
    )(this, index)
}

/** The spinner tile at the end of the carousel while more games are to be loaded. */
@Composable
internal fun LibraryCarouselPaneLoadingTile(carouselItemSlotWidth: Dp) {
    Box(modifier = Modifier.width(carouselItemSlotWidth).height(carouselItemSlotWidth), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
