package app.jalmetra.ui.component

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.drawSlidingRoundRect
import app.jalmetra.ui.theme.rememberSlidePhase

/**
 * Slider that fills its active track with [PluviaTheme.toggleFill] when that fill is not a solid colour;
 * otherwise it is a plain Material slider.
 *
 * Gradient fills slide on the [PluviaTheme.fillSlideSec] cycle.
 */
@Composable
@NonRestartableComposable
fun ThemedSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    colors: SliderColors = SliderDefaults.colors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    // Theme toggle fill (a solid fill opts out -> plain slider).
    val gradient = PluviaTheme.toggleFill?.takeIf { it !is SolidColor }
    // The focus ring goes on the caller's modifier here, so both the plain and gradient sliders
    // get it.
    val focused = modifier.focusRing(interactionSource, shape = PluviaTheme.shape(8.dp), 2.dp)
    if (gradient == null) {
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = focused,
            enabled = enabled,
            valueRange = valueRange,
            steps = steps,
            onValueChangeFinished = onValueChangeFinished,
            colors = colors,
            interactionSource = interactionSource,
        )
        // Returning here stops the gradient slider from also being composed.
        return
    }
    GradientTrackSlider(
        gradient,
        value,
        onValueChange,
        focused,
        enabled,
        valueRange,
        steps,
        onValueChangeFinished,
        colors,
        interactionSource,
    )
}

/**
 * Slider whose active track is drawn with [gradient] by [ThemedSliderTrack].
 */
@Composable
fun GradientTrackSlider(
    gradient: Brush,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChangeFinished: (() -> Unit)?,
    colors: SliderColors,
    interactionSource: MutableInteractionSource,
) {
    // Unfilled track colour from the theme, based on the inactive track colour
    val unfilledTrack = PluviaTheme.sliderTrackColor(colors.inactiveTrackColor)

    // Only the track is custom. The thumb is the default Material thumb with the same colors and
    // interaction source, so focus and press states match the plain slider.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        onValueChangeFinished = onValueChangeFinished,
        colors = colors,
        interactionSource = interactionSource,
        steps = steps,
        thumb = { SliderDefaults.Thumb(interactionSource = interactionSource, colors = colors, enabled = enabled) },
        // Gradient fill from the track start up to the gap around the thumb
        track = { state -> ThemedSliderTrack(state, gradient, unfilledTrack, enabled) },
        valueRange = valueRange,
    )
}

private val TrackHeight = 16.dp // track height
private val HandleGap = 8.dp    // distance kept clear on each side of the thumb position

/**
 * Track that draws [active] from the start up to a gap around the thumb and [unfilledTrack] beyond it.
 * Non-solid brushes slide on the shared phase.
 */
@Composable
fun ThemedSliderTrack(
    state: SliderState,
    active: Brush,
    unfilledTrack: Color,
    enabled: Boolean,
) {
    val range = state.valueRange
    val span = range.endInclusive - range.start
    // Fraction of the value along the range: 0..10 with value 2.5 gives 0.25. A zero span would
    // divide by zero, so it maps to 0. The clamp keeps an out-of-range value on the track.
    val fraction = (if (span == 0f) 0f else (state.value - range.start) / span).coerceIn(0f, 1f)
    // Disabled tracks use the Material disabled content opacity for both segments.
    val alpha = if (enabled) 1f else 0.38f

    // Gradient phase on the shared cycle
    val slide =
        when (active) {
            is SolidColor -> null
            else -> rememberSlidePhase(PluviaTheme.fillSlideSec)
        }

    Box(
        Modifier.fillMaxWidth().height(TrackHeight)
            .drawBehind {
                val w = size.width
                val h = size.height
                // A radius of half the height gives each segment fully rounded ends, so both sides
                // of the gap look like pill ends.
                val radius = CornerRadius(h / 2f)
                // Gap carved around the thumb position (value fraction x width)
                val thumbX = fraction * w
                // At 2x density the 8dp gap is 16px. On a 200px track at fraction 0.5, the fill
                // runs 0..84 and the unfilled part runs 116..200.
                val gap = HandleGap.toPx()
                // Near either end, gapStart can go below 0 or gapEnd past the width. The checks
                // below then skip that segment entirely instead of drawing a negative or zero
                // size.
                val gapStart = thumbX - gap
                val gapEnd = thumbX + gap
                // Unfilled: the track remainder beyond the gap
                if (gapEnd < w) {
                    drawRoundRect(
                        color = unfilledTrack,
                        topLeft = Offset(gapEnd, 0f),
                        size = Size(w - gapEnd, h),
                        cornerRadius = radius,
                        alpha = alpha,
                    )
                }
                // Filled: the part of the track before the gap
                if (gapStart > 0f) {
                    // Slide is null only for a SolidColor brush, so only non-solid brushes take
                    // the animated path.
                    when (slide) {
                        // No slide phase: a static fill with the brush
                        null ->
                            drawRoundRect(
                                brush = active,
                                topLeft = Offset.Zero,
                                size = Size(gapStart, h),
                                cornerRadius = radius,
                                alpha = alpha,
                            )
                        // Animated slide of the brush at the current phase
                        else ->
                            drawSlidingRoundRect(
                                active,
                                slide.value,
                                Offset.Zero,
                                Size(gapStart, h),
                                radius,
                                alpha,
                            )
                    }
                }
            },
    )
}
