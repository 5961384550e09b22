package app.jalmetra.ui.screen.library.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.theme.ThemeHero
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemeHeroImage
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gaussian blur radius for [LibraryDynamicBackdrop]'s artwork. */
private val DYNAMIC_BACKDROP_BLUR_RADIUS = 7.dp

/**
 * Artwork-driven ambient background that follows [item]. The image crossfades between library
 * entries so selection changes blend instead of hard-cutting.
 *
 * It is also themeable: [heroHeight] or the layout's hero height fraction pins the artwork to a
 * band at the top, [hero] overrides opacity, blur, saturation, scrim strength and bottom fade,
 * and a layout `heroImage` renders that theme artwork instead of the item's artwork.
 */
@Composable
fun LibraryDynamicBackdrop(
    item: LibraryItem?,
    imageRefreshCounter: Long,
    modifier: Modifier = Modifier,
    hero: ThemeHero? = null,
    heroHeight: Dp? = null,
    fullResolution: Boolean = false,
) {
    val context = LocalContext.current

    // Dark scrim drawn over the artwork for legibility.
    val scrim = MaterialTheme.colorScheme.scrim
    // The caller's hero values are layered over the theme's hero values.
    val layoutScrimHero = PluviaTheme.hero
    // This local shadows the parameter. The caller's hero is layered over the theme's, and a null
    // overlay result keeps the caller's values alone.
    val hero = when {
        hero == null -> layoutScrimHero
        layoutScrimHero != null -> hero.overlay(layoutScrimHero) ?: hero
        else -> hero
    }
    // Artwork is desaturated by default; a theme's `saturation` overrides it, and full
    // saturation needs no filter at all.
    val artworkSaturation = (hero?.saturation ?: 0.25f).coerceIn(0f, 1f)
    // Rebuilt only when the clamped saturation changes. At 1 the filter is null, so the image is
    // drawn unfiltered.
    val desaturate = remember(artworkSaturation) {
        if (artworkSaturation < 1f) ColorFilter.colorMatrix(
            ColorMatrix().apply { setToSaturation(artworkSaturation) }
        ) else null
    }
    // An opacity of 0 hides the item artwork entirely.
    val hidden = hero?.opacity?.let { it <= 0f } ?: false
    val layout = PluviaTheme.layout
    val artwork = layout.heroImage

    // The artwork band's height: the layout's fraction, or an explicit height. Null keeps the
    // whole-screen backdrop.
    val heroFraction = layout.heroHeightFraction?.takeIf { it > 0f }?.coerceAtMost(1f)
    val banded = heroFraction != null || heroHeight != null

    // Without a theme backdrop, a background/panel vertical gradient sits behind the artwork.
    val defaultBg = if (PluviaTheme.hasBackdrop) Modifier else Modifier.background(
        Brush.verticalGradient(
            colors = listOf(
                MaterialTheme.colorScheme.background,
                PluviaTheme.colors.surfacePanel,
                MaterialTheme.colorScheme.background,
            )
        )
    )

    // The artwork + scrim together.
    val backdropContent: @Composable () -> Unit = {
            // Artwork selection: the item's artwork crossfading between library entries, or the
            // theme's own image (plain when hidden, otherwise with the hero look applied).
            if (artwork == null) Crossfade(
                targetState = item,
                animationSpec = tween(durationMillis = 500),
                label = "backdrop_fade",
            ) { crossfadeItem ->
                if (crossfadeItem != null) {
                    // Empty URLs make the check below draw nothing until the lookup finishes.
                    val placeholder = GridImageUrls(fallback = "", primary = "")
                    // Keyed by appId and imageRefreshCounter, so bumping the counter re-runs the
                    // lookup for the same item.
                    val urlsState = produceState(
                        initialValue = placeholder,
                        key1 = crossfadeItem.appId,
                        key2 = imageRefreshCounter,
                    ) {
                        // The URL lookup runs on the IO dispatcher, keeping it off the main
                        // thread.
                        value = withContext(Dispatchers.IO) {
                            if (fullResolution) {
                                // Full resolution asks for the backdrop URL; otherwise the grid
                                // hero image is used.
                                getBackdropImageUrl(context, crossfadeItem)
                            } else {
                                getGridImageUrl(context, crossfadeItem, PaneType.GRID_HERO)
                            }
                        }
                    }
                    val urls = urlsState.value
                    val primaryUrl = urls.primary
                    val fallbackUrl = urls.fallback
                    // These keys reset the chosen URL whenever the lookup result, item or refresh
                    // counter changes. That way an earlier switch to the fallback does not carry
                    // over.
                    var currentImageUrl by remember(
                        primaryUrl,
                        fallbackUrl,
                        crossfadeItem.appId,
                        imageRefreshCounter,
                    ) {
                        // An empty primary goes straight to the fallback; if both are empty,
                        // nothing is drawn.
                        mutableStateOf(if (primaryUrl.isNotEmpty()) primaryUrl else fallbackUrl)
                    }
                    // The first composition always skips drawing, because the placeholder URLs are
                    // empty.
                    if (currentImageUrl.isNotEmpty()) {
                        val imageModifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                scaleX = 1.06f
                                scaleY = 1.06f
                            }
                            .then(if (hero == null) Modifier.alpha(0.38f).blur(DYNAMIC_BACKDROP_BLUR_RADIUS) else artworkLook(hero, immediateFade = !banded))
                        val imageOptions = ImageOptions(contentScale = ContentScale.Crop, colorFilter = desaturate)
                        CoilImage(
                            imageModel = { currentImageUrl },
                            modifier = imageModifier,
                            imageOptions = imageOptions,
                            previewPlaceholder = painterResource(id = R.drawable.ic_logo_color),
                            loading = {},
                            failure = {
                                // Retry once with the fallback URL when the primary fails.
                                if (urls.fallback.isNotEmpty() && currentImageUrl == urls.primary) {
                                    // Only a failure while showing the primary switches URLs. A
                                    // failing fallback is not retried again, so this cannot loop.
                                    currentImageUrl = urls.fallback
                                }
                            },
                        )
                    }
                }
            } else if (hidden) {
                // Hidden item artwork still shows the theme's image, but with no alpha, blur or
                // saturation filter. The scrim below is skipped too.
                ThemeHeroImage(artwork, layout.heroImageTile == true, layout.heroImageScale)
            } else {
                ThemeHeroImage(artwork, layout.heroImageTile == true, layout.heroImageScale,
                    modifier = if (hero == null) {
                        Modifier
                            .alpha(0.38f)
                            .blur(DYNAMIC_BACKDROP_BLUR_RADIUS)
                    } else {
                        artworkLook(hero, immediateFade = !banded)
                    },
                    colorFilter = desaturate)
            }

            if (!hidden) {
                // Legibility scrim over the artwork; a theme's overlay value scales it, and 0
                // removes it.
                val scrimStrength = hero?.overlay?.coerceIn(0f, 1.5f)
                // Theme overlay is capped at 1.5. For example, 1.5 gives alphas of 0.72 at the top
                // and 0.93 at the bottom, and each alpha is capped at 1. Without a theme value the
                // fixed 0.48/0.62 gradient is used.
                if (scrimStrength == null) Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                        0f to scrim.copy(alpha = 0.48f),
                        0.4f to scrim.copy(alpha = 0.48f),
                        1f to scrim.copy(alpha = 0.62f),
                    )))
                else if (scrimStrength > 0f) Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                        0f to scrim.copy(alpha = (scrimStrength * 0.48f).coerceAtMost(1f)),
                        0.4f to scrim.copy(alpha = (scrimStrength * 0.48f).coerceAtMost(1f)),
                        1f to scrim.copy(alpha = (scrimStrength * 0.62f).coerceAtMost(1f)),
                    )))
            }
    }
    Box(
        modifier = modifier.fillMaxSize().then(defaultBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // A hidden backdrop draws nothing unless the layout supplies its own hero image.
        if (!hidden || artwork != null) {
            // When both a layout fraction and an explicit heroHeight exist, the fraction wins.
            if (heroFraction != null) {
                // Band sized by the layout's fraction, its bottom edge faded out.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(heroFraction)
                        .clipToBounds()
                        .heroFade(hero?.fadeBottom)
                ) {
                    backdropContent()
                }
            } else if (heroHeight != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(heroHeight)
                        .clipToBounds()
                        .heroFade(hero?.fadeBottom)
                ) {
                    backdropContent()
                }
            } else {
                backdropContent()
            }
        }
    }
}

/**
 * The artwork's look from the theme's hero values: opacity, blur and, when [immediateFade] is
 * set, the bottom fade.
 */
private fun artworkLook(hero: ThemeHero, immediateFade: Boolean): Modifier {
    // Without a theme blur, the default 7 dp radius applies.
    val blur = hero.blurDp ?: DYNAMIC_BACKDROP_BLUR_RADIUS.value
    return Modifier
        .alpha((hero.opacity ?: 0.38f).coerceIn(0f, 1f))
        // A blur of 0 keeps the artwork sharp.
        .then(if (blur > 0f) Modifier.blur(blur.dp) else Modifier)
        // Banded artwork gets its fade from the band container instead.
        .then(if (immediateFade) Modifier.heroFade(hero.fadeBottom) else Modifier)
}

/**
 * Fades [this]'s bottom edge to transparent over its last [fade] fraction, revealing whatever is
 * behind the host. Returns [this] unchanged when [fade] is null or not positive.
 *
 * The content is drawn into an offscreen layer and masked with a `DstIn` gradient, which
 * multiplies the content's own alpha by the gradient.
 */
internal fun Modifier.heroFade(fade: Float?): Modifier {
    // Fade is clamped to 0..1. For example, 0.3 keeps rows fully opaque down to 70% of the height,
    // then ramps to transparent at the bottom edge. A null, zero or negative fade leaves the
    // modifier untouched.
    val strength = fade?.coerceIn(0f, 1f)?.takeIf { it > 0f } ?: return this
    // Offscreen compositing makes DstIn mask only this layer's own pixels. Without it, the
    // gradient would also erase whatever was already drawn behind the host.
    return graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
        drawContent()
        drawRect(
            Brush.verticalGradient(0f to Color.Black, (1f - strength) to Color.Black, 1f to Color.Transparent),
            blendMode = BlendMode.DstIn,
        )
    }
}
