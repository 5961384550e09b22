package app.jalmetra.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** A tap point shown by [ClickHighlightOverlay], fading out through [alpha]. */
class HighlightPoint(
    val x: Float,
    val y: Float,
    val alpha: Animatable<Float, AnimationVector1D> = Animatable(1f),
)
