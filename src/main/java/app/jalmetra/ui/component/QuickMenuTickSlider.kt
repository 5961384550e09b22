/*
 * Draws a titled, focusable segmented slider whose ticks map one-to-one to labels, and passes
 * index choices out through onSelect without storing the selection itself. One remembered
 * MutableInteractionSource supplies focus to the styling, the key handler and the bypass
 * reporting. A local lock flag gates D-pad Left/Right, and while it is set the same
 * step-down/step-up lambdas are also handed to LocalImmersiveInputBypass, which is cleared on
 * dispose. Taps and drags turn an x position into an index with the same step width the Canvas
 * uses to place tick centers.
 */
package app.jalmetra.ui.component

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.contentColor
import app.jalmetra.ui.theme.drawSlidingRoundRect
import app.jalmetra.ui.theme.rememberSlidePhase
import app.jalmetra.ui.theme.themedFocusRow
import app.jalmetra.ui.theme.themedRowFocus

/**
 * D-pad friendly segmented slider for Quick Menu settings.
 * Each option is drawn as a tick on a track. When focused, D-pad Left / Right changes
 * the selected tick directly, but only while adjustment mode is active. Touch
 * users can tap or drag between ticks without entering D-pad mode.
 */
@Composable
fun QuickMenuTickSlider(
    title: String,
    labels: List<String>,
    selected: Int,
    color: Color,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    enabled: Boolean = true,
) {
    // Nothing is drawn for an empty list; past this point lastIndex is at least 0, so coerceIn(0,
    // maxIndex) has a valid range and no step width divides by zero.
    if (labels.isEmpty()) return
    val interactionSource = remember { MutableInteractionSource() }
    // The same source is passed to focusable and selectable below, so this value follows the row's
    // own focus node.
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = PluviaTheme.shape(14.dp)
    // A null style selects the built-in gradient and border below, and a non-null one hands the
    // focus look to themedFocusRow and contentColor.
    val _focusRowStyle = themedRowFocus()
    val _immersiveInputBypass = LocalImmersiveInputBypass.current
    // The lock is remembered only while this slider stays in composition and is cleared whenever
    // focus leaves (see onFocusChanged).
    var isAdjustmentLocked by remember { mutableStateOf(false) }
    val maxIndex = labels.lastIndex
    // Every drawing and stepping path uses this clamped value: with 3 labels, selected = 7 draws
    // tick 2 and selected = -1 draws tick 0.
    val safeSelected = selected.coerceIn(0, maxIndex)
    val _sliderTrackColor = PluviaTheme.sliderTrackColor(
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f),
    )
    val _outlineColor = MaterialTheme.colorScheme.outline
    val _surfaceColor = MaterialTheme.colorScheme.surface
    // Themed-aware active color used for filled track + selected dot.
    val _toggleColor = PluviaTheme.toggleColor(color)
    val _toggleFill = if (PluviaTheme.isThemed) PluviaTheme.toggleFill else null
    // Non-solid toggle fills get an animated slide phase so the active portion
    // of the track moves; solid fills and the unthemed case skip it.
    val _toggleFillPhase = if (_toggleFill != null && _toggleFill !is SolidColor) {
        rememberSlidePhase(PluviaTheme.fillSlideSec)
    } else {
        null
    }
    val _knobColor = PluviaTheme.sliderThumbColor(_toggleColor)

    // The keys restart the effect whenever the inputs the lambdas capture change, so the reported
    // pair always steps from the current safeSelected; the first lambda steps down and the second
    // steps up, and null withdraws the report.
    LaunchedEffect(focused, isAdjustmentLocked, safeSelected, maxIndex, enabled) {
        _immersiveInputBypass.reportAdjustment(
            interactionSource,
            if (enabled && focused && isAdjustmentLocked) {
                {
                    // At index 0 this still calls onSelect(0), so callers can receive the index
                    // they already hold.
                    onSelect((safeSelected - 1).coerceAtLeast(0))
                } to {
                    onSelect((safeSelected + 1).coerceAtMost(maxIndex))
                }
            } else {
                null
            },
        )
    }

    // Keyed on a remembered source, this runs only when the slider leaves composition, so no stale
    // step lambdas stay registered for it.
    DisposableEffect(interactionSource) {
        onDispose {
            _immersiveInputBypass.reportAdjustment(interactionSource, null)
        }
    }

    Column(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .alpha(if (enabled) 1f else 0.38f)
            .clip(shape)
            .background(
                if (focused && _focusRowStyle == null) {
                    Brush.horizontalGradient(
                        colors = listOf(
                            color.copy(alpha = 0.16f),
                            color.copy(alpha = 0.08f),
                        ),
                    )
                } else {
                    Brush.horizontalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f),
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.10f),
                        ),
                    )
                },
            )
            .then(
                if (focused && !isAdjustmentLocked && _focusRowStyle == null) {
                    Modifier.border(
                        width = 2.dp,
                        color = color.copy(alpha = 0.7f),
                        shape = shape,
                    )
                } else {
                    Modifier
                },
            )
            .then(if (_focusRowStyle != null) themedFocusRow(Modifier, _focusRowStyle, focused && !isAdjustmentLocked, shape) else Modifier)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { state ->
                if (!state.isFocused) {
                    // Dropping the lock on blur means returning focus starts unlocked, and the
                    // effect above then reports null.
                    isAdjustmentLocked = false
                }
            }
            .focusable(interactionSource = interactionSource)
            .onPreviewKeyEvent { event ->
                val nativeKey = event.nativeKeyEvent
                // Only key-down is handled, so a single press does not act twice; returning false
                // lets the event go on to normal focus navigation.
                if (!enabled || nativeKey.action != AndroidKeyEvent.ACTION_DOWN || !focused) {
                    return@onPreviewKeyEvent false
                }
                when {
                    // Without the bypass, A toggles the lock (locked gives false || !true =
                    // false). With the bypass active, this branch only matches while unlocked and
                    // sets the lock, so A cannot leave lock mode and B or Back must be used.
                    nativeKey.keyCode == AndroidKeyEvent.KEYCODE_BUTTON_A &&
                        (!_immersiveInputBypass.active || !isAdjustmentLocked) -> {
                        isAdjustmentLocked = _immersiveInputBypass.active || !isAdjustmentLocked
                        true
                    }
                    // B always leaves lock mode; Back does so only while the bypass is active and
                    // otherwise passes through unconsumed.
                    isAdjustmentLocked &&
                        (
                            nativeKey.keyCode == AndroidKeyEvent.KEYCODE_BUTTON_B ||
                                (_immersiveInputBypass.active &&
                                    nativeKey.keyCode == AndroidKeyEvent.KEYCODE_BACK)
                            ) -> {
                        isAdjustmentLocked = false
                        true
                    }
                    // While locked, Left and Right are consumed even at the ends, so focus cannot
                    // move away mid-adjustment; when unlocked they fall to the else branch and
                    // return false.
                    isAdjustmentLocked &&
                        nativeKey.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                        onSelect((safeSelected - 1).coerceAtLeast(0))
                        true
                    }
                    isAdjustmentLocked &&
                        nativeKey.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                        onSelect((safeSelected + 1).coerceAtMost(maxIndex))
                        true
                    }
                    else -> false
                }
            }
            .selectable(
                selected = focused,
                interactionSource = interactionSource,
                indication = null,
                onClick = {},
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // The title uses the same focused-and-unlocked condition as the border, so its highlight
        // also drops when the lock is set.
        Text(
            text = title,
            color = contentColor(
                _focusRowStyle,
                focused && !isAdjustmentLocked,
                MaterialTheme.colorScheme.onSurface,
            ),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(labels.size, enabled) {
                    // Each label owns an equal cell centered on its tick: width 300 with 3 labels
                    // gives stepWidth 100, so x = 250 maps to 2, a slightly negative x truncates
                    // to 0 and x >= 300 is clamped to 2.
                    detectTapGestures { offset ->
                        if (!enabled) return@detectTapGestures
                        val stepWidth = size.width.toFloat() / labels.size
                        val index = (offset.x / stepWidth).toInt().coerceIn(0, maxIndex)
                        onSelect(index)
                    }
                }
                .pointerInput(labels.size, enabled) {
                    // onSelect fires on every drag move event, even when the computed index has
                    // not changed.
                    detectHorizontalDragGestures { change, _ ->
                        if (!enabled) return@detectHorizontalDragGestures
                        val stepWidth = size.width.toFloat() / labels.size
                        val index = (change.position.x / stepWidth).toInt().coerceIn(0, maxIndex)
                        onSelect(index)
                    }
                },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(22.dp),
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Ticks sit at cell centers: width 300 and 3 labels give stepWidth 100,
                        // startX 50, endX 250 and ticks at 50, 150 and 250, so selecting 1 puts
                        // selectedX at 150.
                        val stepWidth = size.width / labels.size
                        val centerY = size.height / 2f
                        val trackHeight = 4.dp.toPx()
                        val thumbRadius = 3.5.dp.toPx()
                        val startX = stepWidth / 2f
                        val endX = size.width - stepWidth / 2f
                        val selectedX = startX + (stepWidth * safeSelected)

                        drawRoundRect(
                            color = _sliderTrackColor,
                            topLeft = Offset(startX, centerY - trackHeight / 2f),
                            size = Size(endX - startX, trackHeight),
                            cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
                        )
                        // At index 0 selectedX equals startX, so no filled segment is drawn.
                        if (selectedX > startX) {
                            // Fill the active portion of the track with either the
                            // themed toggleFill or the toggle color derived from
                            // the caller's color.
                            if (_toggleFill != null && _toggleFillPhase != null) {
                                drawSlidingRoundRect(
                                    brush = _toggleFill,
                                    phase = _toggleFillPhase.value,
                                    topLeft = Offset(startX, centerY - trackHeight / 2f),
                                    size = Size(selectedX - startX, trackHeight),
                                    cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
                                )
                            } else if (_toggleFill != null) {
                                drawRoundRect(
                                    brush = _toggleFill,
                                    topLeft = Offset(startX, centerY - trackHeight / 2f),
                                    size = Size(selectedX - startX, trackHeight),
                                    cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
                                )
                            } else {
                                drawRoundRect(
                                    color = _toggleColor,
                                    topLeft = Offset(startX, centerY - trackHeight / 2f),
                                    size = Size(selectedX - startX, trackHeight),
                                    cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
                                )
                            }
                        }

                        labels.indices.forEach { index ->
                            val centerX = startX + (stepWidth * index)
                            val isSelected = index == safeSelected
                            // The selected tick is drawn as a knob-colored disc of twice the tick
                            // radius with a surface-colored center, which leaves a ring, while the
                            // other ticks are small outline-colored dots.
                            if (isSelected) {
                                drawCircle(
                                    color = _knobColor,
                                    radius = thumbRadius * 2f,
                                    center = Offset(centerX, centerY),
                                )
                                drawCircle(
                                    color = _surfaceColor,
                                    radius = thumbRadius,
                                    center = Offset(centerX, centerY),
                                )
                            } else {
                                drawCircle(
                                    color = _outlineColor,
                                    radius = thumbRadius,
                                    center = Offset(centerX, centerY),
                                )
                            }
                        }
                    }

                    // This marker appears only in lock mode and sits in the top-end corner of the
                    // 22dp track box, drawn over the Canvas.
                    if (focused && isAdjustmentLocked) {
                        Text(
                            text = "●",
                            color = color,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.align(Alignment.TopEnd),
                        )
                    }
                }

                Spacer(Modifier.height(6.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each label has weight 1f, so its cell is exactly stepWidth wide and centered
                    // under its tick; maxLines = 1 keeps the row height fixed.
                    labels.forEachIndexed { index, label ->
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f),
                            color = if (index == safeSelected) color else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (index == safeSelected) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
