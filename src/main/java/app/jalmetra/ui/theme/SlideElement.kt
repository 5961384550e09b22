package app.jalmetra.ui.theme

import android.animation.ValueAnimator
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

import app.jalmetra.theme.ThemeGradient

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A fill that pans laterally on the theme's slide cycle ([slidePhase] over [slideSeconds]).
 *
 * As a background it paints the optional [backing] colour, then the gradient [layers] in order
 * (or the single [brush]), clipped to [shape] at [presence] alpha, under the content. With a
 * [thickness] it is an underline of that height along the bottom edge, painted with [brush] over
 * the content. While system animations are off the fill holds still at phase 0.
 */
data class SlideElement(
    val slideSeconds: Float,
    val shape: Shape,
    val presence: Float,
    val backing: Color?,
    val layers: List<ThemeGradient>,
    val brush: Brush?,
    val thickness: Dp?,
) : ModifierNodeElement<SlideNode>() {
    override fun create(): SlideNode = SlideNode(this)

    override fun update(node: SlideNode) {
        node.update(this)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "slidingFill"
        properties["slideSeconds"] = slideSeconds
        properties["presence"] = presence
    }
}

/** The node behind [SlideElement]: runs the frame loop and draws at the current phase. */
class SlideNode(private var element: SlideElement) : Modifier.Node(), DrawModifierNode {
    private var phase = 0f
    private var loop: Job? = null

    override fun onAttach() {
        startLoop()
    }

    override fun onDetach() {
        loop = null
    }

    fun update(next: SlideElement) {
        val restart = next.slideSeconds != element.slideSeconds
        element = next
        if (restart && isAttached) {
            loop?.cancel()
            startLoop()
        }
        invalidateDraw()
    }

    private fun startLoop() {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        val nanos = slideNanos(element.slideSeconds)
        loop = coroutineScope.launch {
            while (isActive) {
                withFrameNanos { phase = slidePhase(it, nanos) }
                invalidateDraw()
            }
        }
    }

    override fun ContentDrawScope.draw() {
        val e = element
        val thickness = e.thickness
        if (thickness != null) {
            drawContent()
            val brush = e.brush ?: return
            val px = thickness.toPx()
            val top = size.height - px
            clipRect(0f, top, size.width, size.height) {
                drawSliding(brush, phase, Offset(0f, top), Size(size.width, px), e.presence)
            }
            return
        }
        val outline = e.shape.createOutline(size, layoutDirection, this)
        e.backing?.let { drawOutline(outline, it, e.presence) }
        val brushes = e.brush?.let { listOf(it) } ?: e.layers.mapNotNull { cssGradientBrush(it, density) }
        if (brushes.isNotEmpty()) {
            val clip = Path().apply { addOutline(outline) }
            clipPath(clip) {
                for (brush in brushes) drawSliding(brush, phase, Offset.Zero, size, e.presence)
            }
        }
        drawContent()
    }
}
