package app.jalmetra.ui.theme

import android.animation.ValueAnimator
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

import app.jalmetra.theme.ThemeFill
import app.jalmetra.theme.ThemeGradient
import app.jalmetra.theme.ThemeRadial

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlin.ranges.coerceAtLeast

import timber.log.Timber

/** Decoded page-backdrop cache. */
private val PageImageCache = BackdropImageCache()

/**
 * Paints the active custom theme's page background: the background color, the gradient
 * and/or an artwork image over it. Composes to nothing when the theme defines neither a
 * background image nor a background gradient.
 */
@Composable
fun ThemeBackdrop(modifier: Modifier = Modifier) {
    val spec = PluviaTheme.spec
    val gradient = spec.backgroundGradient
    val location = spec.backgroundImage
    // Without a gradient or an image nothing is composed, not even the background color.
    if (gradient == null && location == null) return
    // The Material background color is painted first, under the gradient and the image.
    val background = MaterialTheme.colorScheme.background
    Box(
        modifier = modifier
            .fillMaxSize()
            .drawBehind { drawRect(background) }
            .then(if (gradient != null) Modifier.themeGradient(gradient) else Modifier),
    ) {
        if (location != null) {
            // Seed from the cache so an already decoded image paints in the first frame.
            val seed = PageImageCache.peek(location)
            // Decode off the main thread; a failed decode leaves the gradient.
            val image by produceState(seed, location) {
                // Runs even when seeded; a cache hit returns at once. A change of location
                // restarts it.
                value = withContext(Dispatchers.IO) { decodeBackdrop(location) }
            }
            // Blur needs API 31+.
            val blur = spec.blurDp.takeIf { it != null && it > 0f && Build.VERSION.SDK_INT >= 31 }
            image?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(blur?.let { radius -> Modifier.blur(Dp(radius)) } ?: Modifier),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * Decode an on-disk theme image into an [ImageBitmap] on the caller's dispatcher: power-of-two
 * downsampled so a large source stays small in memory, keyed by path plus the file's
 * timestamp and size so a rewritten file is never served stale, cached for instant return
 * trips. Never throws — a corrupt or unreadable file yields null. Shared by the backdrop and
 * the hero art.
 */
internal fun decodeBackdrop(path: String, cache: BackdropImageCache = PageImageCache): ImageBitmap? {
    val file = File(path)
    if (!file.isFile) return null
    // Path, modification time and length together form the key, so a rewritten file misses the
    // cache and is decoded afresh.
    val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
    cache.get(key)?.let { return it }
    // A null result is cached too, so a broken file is not decoded again until its time or size
    // changes.
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles the sample size while the halved longest side still reaches 2048. An 8192 px
        // side gives sample 4 and a 2048 px decode, and a 5000 px side gives sample 2 and a 2500
        // px decode. If the bounds pass fails, outWidth is -1, the loop never runs and the sample
        // stays 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }.onFailure {
        Timber.w(it, "Theme background unreadable: %s", path)
    }.getOrNull().also { cache.put(key, it) }
}

/**
 * Draw the theme gradient along its CSS angle (0deg = to top, clockwise), extending the
 * gradient line across the whole box the way a CSS linear-gradient does.
 */
private fun Modifier.themeGradient(gradient: ThemeGradient): Modifier = drawBehind {
    val colors = gradient.colors.map { Color(it.toInt()) }
    when {
        // No colors paints nothing, leaving the background color showing.
        colors.isEmpty() -> Unit
        colors.size == 1 -> drawRect(color = colors[0])
        else -> {
            val radians = Math.toRadians(gradient.angleDeg.toDouble())
            val dx = sin(radians).toFloat()
            // Negated because screen y grows downward while 0deg points up.
            val dy = -cos(radians).toFloat()
            // Projects the box onto the gradient direction so the line reaches the far corners. At
            // 0deg this is height/2. At 45deg on a 100×200 box it is (70.7 + 141.4) / 2 ≈ 106.
            val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f
            val center = this.center
            val start = Offset(center.x - dx * half, center.y - dy * half)
            val end = Offset(center.x + dx * half, center.y + dy * half)
            val brush =
                if (gradient.stops.size == colors.size) {
                    Brush.linearGradient(
                        colorStops = *(gradient.stops zip colors).toTypedArray(),
                        start = start,
                        end = end,
                    )
                } else {
                    // Without matching stops the colors are evenly spaced.
                    Brush.linearGradient(colors = colors, start = start, end = end)
                }
            drawRect(brush)
        }
    }
}

/**
 * The theme gradient as a Compose [Brush]. `null` → no colors. One color is a solid; a radial
 * gradient becomes a radial shader (its dp values converted with [density]); otherwise a
 * linear shader along the CSS angle. A stop-count mismatch falls back to even spacing.
 */
fun cssGradientBrush(gradient: ThemeGradient, density: Float): Brush? {
    val colors = gradient.colors.map { Color(it.toInt()) }
    if (colors.isEmpty()) return null
    if (colors.size == 1) return SolidColor(colors[0])
    // A mismatched stop list becomes null, which both shaders treat as even spacing.
    val stops = gradient.stops.takeIf { it.size == colors.size }
    val radial = gradient.radial
    if (radial != null) {
        // Passes the raw color ints, because the Android RadialGradient takes int colors and not
        // Compose colors.
        return radialBrush(radial, gradient.colors.toIntArray(), stops?.toFloatArray(), density)
    }
    val radians = Math.toRadians(gradient.angleDeg.toDouble())
    val dx = sin(radians).toFloat()
    val dy = -cos(radians).toFloat()
    // Shader, not a static Brush: the half-size projection needs the measured size.
    return object : ShaderBrush() {
        override fun createShader(size: Size): Shader {
            val half = (kotlin.math.abs(size.width * dx) + kotlin.math.abs(size.height * dy)) / 2f
            val center = Offset(size.width / 2f, size.height / 2f)
            return LinearGradientShader(
                from = Offset(center.x - dx * half, center.y - dy * half),
                to = Offset(center.x + dx * half, center.y + dy * half),
                colors = colors,
                colorStops = stops,
            )
        }
    }
}

/**
 * CSS radial-gradient as a [Shader]: circle/ellipse, extent keyword or explicit radii
 * (dp times [d]), and a fractional centre with the dp offset applied on top. An ellipse
 * samples RadialGradient(r = rx) through a matrix scaling y by ry/rx around the centre.
 */
private fun radialBrush(
    radial: ThemeRadial,
    colors: IntArray,
    stops: FloatArray?,
    d: Float,
) = object : ShaderBrush() {
    override fun createShader(size: Size): Shader {
        val cx = radial.centerX * size.width + radial.offsetXDp * d
        val cy = radial.centerY * size.height + radial.offsetYDp * d
        // Distances to each edge; abs keeps them positive when the offset pushes the centre
        // outside the box.
        val left = abs(cx)
        val right = abs(size.width - cx)
        val top = abs(cy)
        val bottom = abs(size.height - cy)
        val rx: Float
        val ry: Float
        val radiusX = radial.radiusXDp?.times(d)
        if (radiusX != null) {
            rx = radiusX
            ry = radial.radiusYDp?.times(d) ?: radiusX
        } else {
            val (xSide, ySide) =
                when (radial.extent) {
                    "closest-side" -> minOf(left, right) to minOf(top, bottom)
                    "farthest-side" -> maxOf(left, right) to maxOf(top, bottom)
                    "closest-corner" -> (kotlin.math.sqrt(2f) * minOf(left, right)) to
                        (kotlin.math.sqrt(2f) * minOf(top, bottom))
                    // farthest-corner is the CSS default
                    else -> (kotlin.math.sqrt(2f) * maxOf(left, right)) to
                        (kotlin.math.sqrt(2f) * maxOf(top, bottom))
                }
            rx = xSide
            ry = ySide
        }
        // circle picks one radius for both axes (keywords size to the box by euclidean
        // distance), so the matrix stays identity
        val ratio =
            if (radial.circle) {
                val circleRadius =
                    when {
                        radiusX != null -> rx
                        // A circle with closest-side takes the nearest of all four edges, so it
                        // never crosses any side.
                        radial.extent == "closest-side" -> min(minOf(left, right), minOf(top, bottom))
                        radial.extent == "farthest-side" -> max(maxOf(left, right), maxOf(top, bottom))
                        radial.extent == "closest-corner" ->
                            Math.hypot(minOf(left, right).toDouble(), minOf(top, bottom).toDouble()).toFloat()
                        else ->
                            Math.hypot(maxOf(left, right).toDouble(), maxOf(top, bottom).toDouble()).toFloat()
                    }
                return RadialGradient(
                    cx,
                    cy,
                    circleRadius.coerceAtLeast(0.5f),
                    colors,
                    stops,
                    Shader.TileMode.CLAMP,
                )
            } else if (rx > 0f) {
                ry / rx
            } else {
                1f
            }
        val shader = RadialGradient(cx, cy, rx.coerceAtLeast(0.5f), colors, stops, Shader.TileMode.CLAMP)
        // A zero ry gives ratio 0, so the scale is skipped and the gradient is drawn as a circle
        // of radius rx.
        if (ratio != 1f && ratio > 0f) {
            // Squashes y about the centre. With rx 200 and ry 100 the ratio is 0.5, so the circle
            // of radius 200 becomes a 200×100 ellipse.
            shader.setLocalMatrix(Matrix().apply { setScale(1f, ratio, cx, cy) })
        }
        return shader
    }
}

/**
 * A [ThemeFill] as a single [Brush] when it can be one: the plain color of a layerless fill,
 * or the only gradient of a fill without a color. Anything else is null.
 */
fun themeFillBrush(fill: ThemeFill, density: Float): Brush? =
    if (fill.layers.isEmpty()) {
        fill.color?.let { SolidColor(Color(it.toInt())) }
    } else if (fill.layers.size == 1 && fill.color == null) {
        cssGradientBrush(fill.layers[0], density)
    } else {
        null
    }

/**
 * Paint a [ThemeFill] into a modifier: its color, then its gradient layers, clipped to
 * [shape] at [presence] alpha. With a positive [slideSeconds] and gradient layers the fill
 * is painted as a sliding canvas instead. Null/empty fills paint nothing, so call sites
 * stay fill-agnostic.
 */
fun Modifier.themeFill(
    fill: ThemeFill?,
    shape: Shape = RectangleShape,
    presence: Float = 1f,
    slideSeconds: Float? = null,
): Modifier {
    // Null or empty fills return the modifier unchanged, adding no draw layer.
    if (fill == null || fill.isEmpty) return this
    if (slideSeconds != null && slideSeconds > 0f && fill.layers.isNotEmpty()) {
        val backing = fill.color?.let { Color(it.toInt()) }
        // Layers are reversed so the first-listed layer is painted last and ends up on top, as in
        // CSS.
        return then(SlideElement(slideSeconds, shape, presence, backing, fill.layers.asReversed(), null, null))
    }
    return drawWithCache {
        val outline = shape.createOutline(size, layoutDirection, this)
        // CSS paints the first-listed layer on top; drawOutline stacks in call order
        val layers = fill.layers.asReversed().mapNotNull { cssGradientBrush(it, density) }
        val backing = fill.color?.let { Color(it.toInt()) }
        onDrawBehind {
            backing?.let { drawOutline(outline, it, presence) }
            for (layer in layers) drawOutline(outline, layer, presence)
        }
    }
}

// ----- animated backgrounds ----------------------------

/** The sliding canvas spans this many times the drawn rect on each axis. */
private const val SLIDE_OVER = 3f

/**
 * Top-left of the sliding canvas relative to the drawn rect at [phase] in [0, 1]: the canvas
 * moves back across its extra span, so phase 0 shows its start and phase 1 its end.
 */
fun slideOrigin(size: Size, phase: Float): Offset =
    Offset(size.width * -2f * phase, size.height * -2f * phase)

/** Paint [brush] over a canvas [SLIDE_OVER]× the rect at [topLeft], panned by [phase]. */
internal fun DrawScope.drawSliding(
    brush: Brush,
    phase: Float,
    topLeft: Offset,
    rectSize: Size,
    alpha: Float,
) {
    val origin = slideOrigin(rectSize, phase)
    val left = topLeft.x + origin.x
    val top = topLeft.y + origin.y
    // Right and bottom insets are what remains of the scope, so the inset area is exactly
    // SLIDE_OVER times the rect.
    val right = size.width - left - rectSize.width * SLIDE_OVER
    val bottom = size.height - top - rectSize.height * SLIDE_OVER
    inset(left, top, right, bottom) {
        drawRect(brush, alpha = alpha)
    }
}

/** [drawSliding] clipped to a rounded rect. */
fun DrawScope.drawSlidingRoundRect(
    brush: Brush,
    phase: Float,
    topLeft: Offset,
    size: Size,
    cornerRadius: CornerRadius,
    alpha: Float = 1f,
) {
    val path = Path()
    path.addRoundRect(RoundRect(Rect(topLeft, size), cornerRadius))
    clipPath(path) {
        drawSliding(brush, phase, topLeft, size, alpha)
    }
}

/**
 * Paint [brush] as a lateral pan clipped to [shape] when [slideSeconds] is positive and the
 * brush is not a solid color; otherwise a plain background.
 */
fun Modifier.slidingFill(
    brush: Brush,
    slideSeconds: Float?,
    shape: Shape = RectangleShape,
    presence: Float = 1f,
): Modifier {
    // A solid color looks the same at every offset, so it is never animated.
    if (slideSeconds != null && slideSeconds > 0f && brush !is SolidColor) {
        return then(SlideElement(slideSeconds, shape, presence, null, emptyList(), brush, null))
    }
    return background(brush, shape, presence)
}

/**
 * An underline of [thickness] along the bottom edge, painted with [brush]; sliding when
 * [slideSeconds] is positive and the brush is not a solid color.
 */
fun Modifier.slidingUnderline(
    brush: Brush,
    thickness: Dp,
    slideSeconds: Float?,
): Modifier {
    if (slideSeconds != null && slideSeconds > 0f && brush !is SolidColor) {
        return then(SlideElement(slideSeconds, RectangleShape, 1f, null, emptyList(), brush, thickness))
    }
    return drawWithContent {
        drawContent()
        val px = thickness.toPx()
        drawRect(
            brush,
            topLeft = Offset(0f, size.height - px),
            size = Size(size.width, px),
        )
    }
}

/**
 * A pendulum phase in [0, 1] from the frame clock — a triangle wave eased by symmetric
 * smoothstep, phase computed wrap-safe in long space.
 */
fun slidePhase(
    frameNanos: Long,
    periodNanos: Long,
): Float {
    // Taken modulo two periods, so one period goes forward and the next comes back. floorMod keeps
    // negative or wrapped frame times in [0, 2).
    val t = Math.floorMod(frameNanos, 2 * periodNanos).toFloat() / periodNanos
    val tri = if (t <= 1f) t else 2f - t
    // Smoothstep slows the ends of the swing: tri 0.25 gives 0.156 and tri 0.5 gives 0.5.
    return tri * tri * (3f - 2f * tri)
}

/** [slideSeconds] → period nanos, clamped to ≥1 so the period is always positive. */
fun slideNanos(slideSeconds: Float): Long = (slideSeconds * 1_000_000_000L).toLong().coerceAtLeast(1L)

/**
 * The current [slidePhase], updated every frame. Null when there is no positive period or
 * animators are disabled.
 */
@Composable
fun rememberSlidePhase(slideSeconds: Float?): State<Float>? {
    if (slideSeconds == null || slideSeconds <= 0f) return null
    // With animators turned off in system settings, no phase is produced and callers paint a still
    // fill.
    if (!ValueAnimator.areAnimatorsEnabled()) return null
    return produceState(initialValue = 0f, slideSeconds) {
        val nanos = slideNanos(slideSeconds)
        // Updates the phase once per frame until the composition leaves; a change to slideSeconds
        // restarts it with the new period.
        while (isActive) withFrameNanos { value = slidePhase(it, nanos) }
    }
}

// ===========================================================================
// Hero art — a theme image drawn inside one component. Revision-keyed, downsampled,
// memory-cached.
// ===========================================================================

/** Decoded hero-image cache, separate from the page backdrop's. */
private val HeroImageCache = BackdropImageCache()

/**
 * Draws a theme image inside a component: cropped to fill, tiled, or placed once at a width
 * fraction. Draws nothing until the image has decoded.
 */
@Composable
internal fun ThemeHeroImage(
    path: String,
    repeat: Boolean,
    widthFraction: Float?,
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = null,
) {
    // warm from the cache; only a missing decode goes off-thread
    val seed = HeroImageCache.peek(path)
    val image by produceState(seed, path) {
        value = withContext(Dispatchers.IO) { decodeBackdrop(path, HeroImageCache) }
    }
    // Nothing is composed while the decode is pending or after it fails.
    val bitmap = image ?: return
    val frac = widthFraction?.takeIf { it > 0f }
    // fill mode (no repeat, no width) rides Image so ContentScale.Crop owns the fill geometry
    if (!repeat && frac == null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            colorFilter = colorFilter,
        )
        return
    }
    // the shader/brush are rebuilt only on a size change via drawWithCache
    Spacer(
        modifier
            .fillMaxSize()
            .drawWithCache {
                // tile width: the fraction of the drawn width, or the image's natural width in dp
                val tile =
                    frac?.times(size.width) ?: (bitmap.width * density)
                val tw = tile.coerceAtLeast(1f)
                // Height follows the image's aspect ratio: a 200×100 image at tw 300 gives th 150.
                val th = (tw * bitmap.height / bitmap.width).coerceAtLeast(1f)
                val brush =
                    if (repeat) {
                        val shader = ImageShader(bitmap, TileMode.Repeated, TileMode.Repeated)
                        // Scales the shader so one tile measures tw×th in the drawn area.
                        shader.setLocalMatrix(Matrix().apply { setScale(tw / bitmap.width, th / bitmap.height) })
                        object : ShaderBrush() {
                            // Returns the same prebuilt shader for any size; drawWithCache
                            // rebuilds it when the size changes.
                            override fun createShader(size: Size): Shader = shader
                        }
                    } else {
                        null
                    }
                onDrawBehind {
                    // Without repeat, a single copy is drawn at the top-left at tw×th.
                    brush?.let { drawRect(it, colorFilter = colorFilter) }
                        ?: drawImage(
                            bitmap,
                            dstSize = IntSize(tw.roundToInt(), th.roundToInt()),
                            colorFilter = colorFilter,
                        )
                }
            },
    )
}
