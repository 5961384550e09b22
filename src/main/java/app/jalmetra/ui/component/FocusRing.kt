package app.jalmetra.ui.component

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedFocusStyle
import app.jalmetra.ui.util.NavigateSoundOnFocusGain

@Composable
fun Modifier.focusRing(
    interactionSource: InteractionSource,
    shape: Shape,
    width: Dp = 4.dp,
    durationMillis: Int = 5_000,
    keyboardOnly: Boolean = false,
): Modifier {
    val isFocusedState = interactionSource.collectIsFocusedAsState()
    NavigateSoundOnFocusGain(selected = isFocusedState.value)

    // While focused, report the current input mode to LastInput.
    val inputMode = LocalInputModeManager.current.inputMode
    // Keyed on input mode as well, so a mode change while focused is reported again.
    LaunchedEffect(isFocusedState.value, inputMode) {
        if (isFocusedState.value) LastInput.onWindowInputMode(inputMode == InputMode.Keyboard)
    }

    // The ring also hides while the window has lost focus, even if the element still holds focus.
    val showFocus =
        isFocusedState.value &&
            LocalWindowInfo.current.isWindowFocused &&
            (!keyboardOnly || LocalInputModeManager.current.inputMode == InputMode.Keyboard)

    val angle = remember { Animatable(0f) }

    // The active theme's focusStyle owns the ring color and sweep; null when
    // the theme is not themed, which keeps the default look.
    val focusStyle = if (showFocus && PluviaTheme.isThemed) PluviaTheme.focusStyle else null
    // Without a themed style the ring always sweeps.
    val sweep = focusStyle?.sweep ?: true

    // Only spin while the ring is actually drawn; otherwise snap back to 0.
    LaunchedEffect(showFocus, sweep) {
        if (showFocus && sweep) {
            // The angle goes from 0 to 360 over durationMillis, then restarts. The default of 5000
            // ms gives 72 degrees per second.
            angle.animateTo(
                360f,
                infiniteRepeatable(
                    animation = tween(durationMillis, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            )
        } else {
            // Snapping to 0 makes each new focus start its sweep from the same angle.
            angle.snapTo(0f)
        }
    }

    // Blink pulse only for themes that ask for it.
    val pulse = if (focusStyle?.blink == true) rememberFocusPulse() else null
    // This return comes after the effects above, so they still run while the ring is hidden. That
    // lets the angle snap back to 0.
    if (!showFocus) return this

    // Themed focus uses the same ring width as the unthemed path unless the
    // active theme explicitly declares one.
    if (focusStyle != null) {
        // The caller's width is replaced only when the active spec declares ringDp itself. A
        // ringWidth the style reports without that declaration is ignored.
        val strokeWidth = if (PluviaTheme.spec.focusStyle?.ringDp != null) {
            focusStyle.ringWidth
        } else {
            width
        }
        return themedFocusRing(focusStyle, shape, strokeWidth, angle, pulse)
    }

    val density = LocalDensity.current
    // The first and last stops match, so the gradient has no visible seam where the sweep wraps
    // from 360 back to 0.
    val colorStops = listOf(PluviaTheme.colors.focus, PluviaTheme.colors.focusAlt, PluviaTheme.colors.focus)
    val strokePx = with(density) { width.toPx() }
    // Optional glow from the theme, in pixels.
    val glowPx = PluviaTheme.focusGlow?.let { with(density) { it.toPx() } }
    val focusGlow = PluviaTheme.colors.focus

    // Cache the ring geometry and sweep per size/shape so rotation recompositions
    // don't recreate `Path`/`Brush` every frame.
    return drawWithCache {
        val outline = shape.createOutline(size = size, layoutDirection = layoutDirection, density = this)
        val boundsRect = Rect(offset = Offset.Zero, size = size)
        val center = boundsRect.center
        val brush = Brush.sweepGradient(colors = colorStops, center = center)

        // Plain paint for the compositing layer.
        val layerPaint = Paint()

        val clipPath =
            androidx.compose.ui.graphics.Path().apply {
                when (outline) {
                    is Outline.Rectangle -> addRect(outline.rect)
                    is Outline.Rounded -> addRoundRect(outline.roundRect)
                    is Outline.Generic -> addPath(outline.path)
                }
            }

        // The paint is built once per size or shape change rather than every frame.
        val focusGlowPaint = glowPx?.let { focusGlowPaint(focusGlow, it) }

        onDrawWithContent {
            // Two-pass technique to draw a ring *inside* any outline (uniform width):
            // 1) Draw a stroked outline of thickness 2*width in a saveLayer and clip it to
            //    the outline path so only the inner half of that stroke survives (mask).
            // 2) Cover the mask with a sweep gradient in the same layer (ring color).
            // 3) Compose the masked ring back onto the normal canvas.
            // The glow is drawn under the content.
            focusGlowPaint?.let { drawContext.canvas.drawOutline(outline, it) }
            drawContent()

            val canvas = drawContext.canvas
            // The offscreen layer is needed so the SrcIn circle below blends only with the mask
            // stroke; drawn straight onto the canvas, it would also tint the content drawn above.
            canvas.saveLayer(boundsRect, layerPaint)

            // Clip first, then draw the mask stroke; stroke is therefore inset by `width` px.
            canvas.clipPath(clipPath)

            // Draw the solid mask stroke.
            val maskStrokeStyle = Stroke(width = strokePx * 2f)
            drawOutline(
                outline = outline,
                color = Color.Black,
                style = maskStrokeStyle,
            )

            // Rotate the gradient, confined to the mask’s alpha, then restore the
            // canvas and draw size.
            val activeAngle = angle.value
            val outerSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.rotate(degrees = activeAngle, pivot = center)
                // A radius of size.maxDimension around the center covers the bounds at any
                // rotation. For a 200x100 box the half-diagonal is about 112 px, well inside 200.
                drawCircle(
                    brush = brush,
                    radius = size.maxDimension,
                    blendMode = BlendMode.SrcIn,
                )
            } finally {
                // The canvas and the draw size are restored even if drawing throws, so nothing
                // drawn after this is left rotated or sized wrong.
                drawContext.canvas.restore()
                drawContext.size = outerSize
            }

            canvas.restore()
        }
    }
}

/**
 * The themed focus ring: the same masked sweep ring as the unthemed path, in the
 * style's ring colors, with an optional glow and blink. With `sweep` off the ring
 * is a static stroke. Returns `this` when there is neither a stroke nor a glow.
 */
@Composable
private fun Modifier.themedFocusRing(
    style: app.jalmetra.ui.theme.ThemedFocusStyle,
    shape: Shape,
    width: Dp,
    angle: Animatable<Float, AnimationVector1D>,
    pulse: Animatable<Float, AnimationVector1D>?,
): Modifier {
    val density = LocalDensity.current
    val strokePx = with(density) { width.toPx() }
    val glowPx = style.glow?.let { with(density) { it.toPx() } }
    // With no stroke and no glow there is nothing to draw, so no draw modifier is added.
    if (strokePx <= 0f && glowPx == null) return this
    val mainColor = style.ringColor
    val colorStops = listOf(mainColor, style.ringColorAlt, mainColor)
    val sweep = style.sweep

    return drawWithCache {
        val outline = shape.createOutline(size = size, layoutDirection = layoutDirection, density = this)
        val boundsRect = Rect(offset = Offset.Zero, size = size)
        val center = boundsRect.center
        val brush = Brush.sweepGradient(colors = colorStops, center = center)
        val layerPaint = Paint()
        val clipPath =
            androidx.compose.ui.graphics.Path().apply {
                when (outline) {
                    is Outline.Rectangle -> addRect(outline.rect)
                    is Outline.Rounded -> addRoundRect(outline.roundRect)
                    is Outline.Generic -> addPath(outline.path)
                }
            }
        val focusGlowPaint = glowPx?.let { focusGlowPaint(mainColor, it) }

        onDrawWithContent {
            // One blink phase for the whole signal: ring and glow fade together.
            val focusBlinkAlpha = pulse?.value ?: 1f
            focusGlowPaint?.let {
                // The cached paint's alpha is set every frame, so the glow follows the current
                // blink value.
                it.alpha = focusBlinkAlpha
                drawContext.canvas.drawOutline(outline, it)
            }
            drawContent()
            // A glow can still be drawn when the stroke width is zero or below.
            if (strokePx <= 0f) return@onDrawWithContent
            val canvas = drawContext.canvas
            // Static stroke: no layer and no sweep.
            if (!sweep) {
                // A solid color needs no layer. Save and restore keep the clip from reaching later
                // drawing.
                canvas.save()
                canvas.clipPath(clipPath)
                drawOutline(
                    outline = outline,
                    color = mainColor,
                    alpha = focusBlinkAlpha,
                    style = Stroke(width = strokePx * 2f),
                )
                canvas.restore()
                return@onDrawWithContent
            }
            // Same masked-sweep technique as the unthemed ring.
            canvas.saveLayer(boundsRect, layerPaint)
            canvas.clipPath(clipPath)
            drawOutline(
                outline = outline,
                color = Color.Black,
                style = Stroke(width = strokePx * 2f),
            )
            val activeAngle = angle.value
            val outerSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.rotate(degrees = activeAngle, pivot = center)
                drawCircle(
                    brush = brush,
                    radius = size.maxDimension,
                    alpha = focusBlinkAlpha,
                    blendMode = BlendMode.SrcIn,
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = outerSize
            }
            canvas.restore()
        }
    }
}

// Blink pulse: alpha drifts from 1 to 0.35 and back, forever.
@Composable
private fun rememberFocusPulse(): Animatable<Float, AnimationVector1D> {
    val alpha = remember { Animatable(1f) }
    LaunchedEffect(Unit) {
        // Each direction takes 700 ms, so one full blink cycle lasts 1.4 s.
        alpha.animateTo(
            targetValue = 0.35f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 700, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        )
    }
    return alpha
}

/** Paint for the outer focus glow: the color blurred outward by [blurPx]. */
fun focusGlowPaint(color: Color, blurPx: Float): Paint = Paint().apply {
    this.color = color
    // OUTER blurs only outside the shape, so the glow does not tint the area under the content.
    asFrameworkPaint().maskFilter = android.graphics.BlurMaskFilter(blurPx, android.graphics.BlurMaskFilter.Blur.OUTER)
}
