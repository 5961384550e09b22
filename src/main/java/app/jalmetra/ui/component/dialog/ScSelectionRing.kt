package app.jalmetra.ui.component.dialog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.component.focusGlowPaint
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.NavigateSoundOnFocusGain

/**
 * Selection ring for dialog cards: a sweep-gradient segment (focus, focusAlt,
 * focus) rotating once every [durationMillis] while [selected], drawn as a band
 * [ringWidth] wide along the inside of [shape].
 *
 * When the theme provides a focus glow, a blurred halo of the outline is drawn
 * behind the content as well.
 */
@Composable
fun Modifier.scSelectionRing(
    selected: Boolean,
    shape: Shape,
    ringWidth: Dp = 2.dp,
    durationMillis: Int = 5_000,
): Modifier {
    // Kept across selection changes, so each new selection resumes from the angle left by the snap
    // below (0).
    val angle = remember { Animatable(0f) }
    NavigateSoundOnFocusGain(selected)

    // Keyed on selected: a change cancels the running rotation and starts this block again.
    LaunchedEffect(selected) {
        if (selected) {
            // With an infinite spec this call never returns; it ends only when the effect is
            // cancelled.
            angle.animateTo(
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
            )
        } else {
            angle.snapTo(0f)
        }
    }

    // The effect above is still set up when unselected, so the angle snaps back to 0.
    if (!selected) return this

    val colors = listOf(
        PluviaTheme.colors.focus,
        PluviaTheme.colors.focusAlt,
        PluviaTheme.colors.focus,
    )
    val ringWidthPx = with(LocalDensity.current) { ringWidth.toPx() }
    val focusGlow = PluviaTheme.focusGlow
    val focusGlowPx = focusGlow?.let { with(LocalDensity.current) { it.toPx() } }
    val focusColor = PluviaTheme.colors.focus

    return this.drawWithCache {
        // Everything in this block is rebuilt only when the size changes, not on every frame.
        val outline = shape.createOutline(size, layoutDirection, this)
        val rect = Rect(Offset.Zero, size)
        val center = rect.center
        val sweep = Brush.sweepGradient(colors, center)
        val clipPaint = Paint()
        val frameClip = Path()
        when (outline) {
            is Outline.Rectangle -> frameClip.addRect(outline.rect)
            is Outline.Rounded -> frameClip.addRoundRect(outline.roundRect)
            is Outline.Generic -> frameClip.addPath(outline.path)
        }
        // Halo from the full unrotated outline, so it stays put while the
        // segment rotates.
        val glowPaint = focusGlowPx?.let { focusGlowPaint(focusColor, it) }

        onDrawWithContent {
            // Behind the card: blurred-outline halo.
            if (glowPaint != null) {
                drawContext.canvas.drawOutline(outline, glowPaint)
            }
            drawContent()
            // The stroke is centered on the outline and clipped to the shape,
            // so only its inner half, ringWidth wide, remains.
            val canvas = drawContext.canvas
            // The offscreen layer makes SrcIn blend only with the ring stroke, not with the card
            // content already drawn.
            canvas.saveLayer(rect, clipPaint)
            canvas.clipPath(frameClip)
            drawOutline(
                outline = outline,
                color = Color.Black, // any color; replaced by the gradient via SrcIn
                style = Stroke(width = ringWidthPx * 2f),
            )
            // Rotate the sweep gradient and paint it only where the ring
            // stroke was drawn.
            val angleNow = angle.value
            val drawSize = drawContext.size
            drawContext.canvas.save()
            try {
                // The angle is read during drawing, so each animation frame redraws without
                // recomposing.
                drawContext.transform.rotate(angleNow, center)
                // maxDimension is always at least half the diagonal (200x100: 200 vs about 112),
                // so the rotated circle covers every corner.
                drawCircle(
                    brush = sweep,
                    radius = size.maxDimension,
                    blendMode = BlendMode.SrcIn,
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = drawSize
            }
            // Pops the layer and composites the gradient ring over the content.
            canvas.restore()
        }
    }
}
