package app.jalmetra.ui.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedSwitchStyle
import app.jalmetra.ui.theme.slidingFill
import kotlin.math.roundToInt

private val TRACK_WIDTH = 52.dp
private val TRACK_HEIGHT = 32.dp
private val THUMB = 24.dp
/**
 * At 28dp the pressed thumb still leaves 2dp above and below within the 32dp track.
 */
private val PRESSED_THUMB = 28.dp
private val RIPPLE_SIZE = 40.dp

/**
 * Fifty percent of the shorter side gives pill ends, matching the height / 2 corner radius drawn
 * on the trough, so the sliding fill and the trough share one outline.
 */
private val TrackShape = RoundedCornerShape(50)

/**
 * Theme-aware switch. When the active theme is themed and supplies a
 * [ThemedSwitchStyle], it draws a [ThemedSwitch] (52×32 track, 24dp thumb that
 * grows to 28dp while pressed, `minimumInteractiveComponentSize` tap target).
 * Otherwise it is the stock Material3 `Switch`, unchanged.
 *
 * Drop-in for `androidx.compose.material3.Switch`; [colors] only applies to the
 * stock switch.
 */
@Composable
fun PluviaSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
) {
    // Null either when the theme is not themed or when it supplies no switch style. Both fall back
    // to the stock switch.
    val style = if (PluviaTheme.isThemed) PluviaTheme.switchStyle else null
    if (style == null) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = colors,
            interactionSource = interactionSource,
        )
    } else {
        ThemedSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            style = style,
            modifier = modifier,
            enabled = enabled,
            interactionSource = interactionSource,
        )
    }
}

/**
 * The drawn switch track and thumb, with no toggle behaviour. If an
 * [interactionSource] is given, a ripple follows the thumb.
 *
 * For a regular switch use [PluviaSwitch], which adds the tap target.
 *
 * The track is sized from [width]/[height] with
 * [Modifier.requiredSize][androidx.compose.foundation.layout.requiredSize], so
 * incoming constraints don't shrink it.
 *
 * @param checked the on/off state, drives the animation
 * @param style colors of the track and the thumb
 * @param width track width (default 52.dp)
 * @param height track height (default 32.dp)
 * @param thumb thumb diameter (default 24.dp), animated when it changes
 * @param interactionSource source for the ripple that follows the thumb; no
 *   ripple when null
 */
@Composable
fun ThemedSwitchTrack(
    checked: Boolean,
    style: ThemedSwitchStyle,
    modifier: Modifier = Modifier,
    width: Dp = TRACK_WIDTH,
    height: Dp = TRACK_HEIGHT,
    thumb: Dp = THUMB,
    interactionSource: InteractionSource? = null,
) {
    // Drive the on/off crossover directly: 0 = off, 1 = on. Sliding and fading
    // collapse into one curve, so when the thumb reaches the other side the
    // track has fully turned over.
    val checkedFraction by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        label = "switchProgress",
    )
    // Animated thumb diameter; the caller picks the target (e.g. larger while pressed).
    val thumbDp by animateDpAsState(thumb, label = "switchThumb")

    // When the theme sets a fill slide duration, a brush on-fill slides in via
    // slidingFill. A solid colour has nothing to slide, so it falls back to the
    // fade below.
    val slideSec = PluviaTheme.fillSlideSec.takeUnless { style.trackOn is SolidColor }
    // Both branches share the fixed track size.
    val sized = modifier.requiredSize(width, height)
    val track = if (slideSec == null) {
        // No slide configured. Draw off, then fade the on-fill in by the animated
        // progress.
        sized.drawBehind {
            val radius = CornerRadius(size.height / 2f)
            drawRoundRect(style.trackOff, cornerRadius = radius)
            // At progress 0 the on-fill would be fully transparent, so the draw is skipped.
            // Between 0 and 1 it blends over the off colour rather than replacing it.
            if (checkedFraction > 0f) drawRoundRect(style.trackOn, cornerRadius = radius, alpha = checkedFraction)
        }
    } else {
        // Sliding. Trough first, then unroll the on-fill over it via slidingFill.
        sized.drawBehind {
            drawRoundRect(style.trackOff, cornerRadius = CornerRadius(size.height / 2f))
        }.then(
            // Nothing to fill while fully off.
            if (checkedFraction > 0f) Modifier.slidingFill(style.trackOn, slideSec, TrackShape, checkedFraction) else Modifier,
        )
    }.drawBehind {
        // Thumb: slides from the left end to the right end, centred vertically;
        // its colour blends from thumbOff to thumbOn.
        val padPx = size.height / 2f
        val cy = size.height / 2f
        // Thumb centres sit height / 2 in from each end (16dp and 36dp on a 52×32 track), so they
        // travel width - height. The ripple offset below assumes the same travel; change both
        // together.
        val offCx = padPx
        val onCx = size.width - padPx
        val cx = offCx + (onCx - offCx) * checkedFraction
        drawCircle(
            color = lerp(style.thumbOff, style.thumbOn, checkedFraction),
            radius = thumbDp.toPx() / 2f,
            center = Offset(cx, cy),
        )
    }

    Box(modifier = track) {
        // ThemedSwitch always passes a non-null source, so its ripple is always present. Only
        // direct callers of the track can leave it out.
        if (interactionSource != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset {
                        // Keep the ripple centred on the thumb: it starts centred
                        // on the off position and travels width - height with the
                        // progress.
                        val travelPx = (width - height).toPx()
                        // With the defaults this is (32 - 40) / 2 = -4dp, so the 40dp ripple box
                        // starts 4dp left of the track and its centre lands at 16dp, the off thumb
                        // centre. The travel of 52 - 32 = 20dp then moves it to 36dp, the on
                        // centre.
                        val gapPx = (height - RIPPLE_SIZE).toPx() / 2f
                        // CenterStart already centres the ripple box vertically, so only x moves.
                        IntOffset((gapPx + travelPx * checkedFraction).roundToInt(), 0)
                    }
                    .size(RIPPLE_SIZE)
                    // Unbounded ripple, drawn past the track edge.
                    .indication(interactionSource, ripple(bounded = false, radius = RIPPLE_SIZE / 2)),
            )
        }
    }
}

/**
 * Themed on/off switch: a [style]-drawn track with a tap-to-toggle target. The
 * thumb grows while pressed and the switch fades when disabled. Without
 * [onCheckedChange] it is display-only.
 */
@Composable
fun ThemedSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    style: ThemedSwitchStyle,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
) {
    // Use the caller's interaction source if given, otherwise remember our own.
    val interactionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Tap-to-toggle with a minimum touch target, only when the switch is interactive.
    val toggle = if (onCheckedChange != null) {
        // The touch-target size comes before toggleable, so the whole enlarged area takes taps.
        // The wrapContentSize after it centres the smaller track inside.
        Modifier
            .minimumInteractiveComponentSize()
            .toggleable(
                value = checked, interactionSource = interactionSource,
                indication = null, // our ring replaces the indication
                enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange,
            )
    } else {
        // With no handler nothing is toggleable, so presses come only from a caller-supplied
        // source. The thumb grows only if that source emits them.
        Modifier
    }
    // The thumb grows while pressed.
    val pressed by interactionSource.collectIsPressedAsState()

    // Centre the track inside the (possibly larger) touch target.
    val sized = modifier.then(toggle).wrapContentSize(Alignment.Center)
    // The 0.38 alpha wraps the whole track, so the disabled fade covers the fills, the thumb and
    // the ripple alike.
    ThemedSwitchTrack(
        checked = checked,
        style = style,
        modifier = if (!enabled) sized.alpha(0.38f) else sized, // disabled Switch's fade
        thumb = if (pressed) PRESSED_THUMB else THUMB,
        interactionSource = interactionSource,
    )
}
