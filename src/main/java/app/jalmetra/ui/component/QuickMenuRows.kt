package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.contentColor
import app.jalmetra.ui.theme.themedFocusRow
import app.jalmetra.ui.theme.themedRowFocus

// The quick menu's rows: section headers, adjustable values, toggles and choice chips. They share
// the look of QuickMenuTickSlider: a faint panel that takes the accent tint and border while
// focused, or the theme's row focus when the theme has one.

/** A small upper-case heading above a group of quick-menu rows. */
@Composable
fun QuickMenuSectionHeader(text: String) {
    Text(
        text = text.uppercase(),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = PluviaTheme.colors.textMuted,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 2.dp),
    )
}

/** The shared row background: accent tint and border while focused, unless the theme styles row focus. */
@Composable
private fun Modifier.quickMenuRow(focused: Boolean, accentColor: Color, shape: Shape, showBorder: Boolean): Modifier {
    val themed = themedRowFocus()
    val background = if (focused && themed == null) {
        Brush.horizontalGradient(listOf(accentColor.copy(alpha = 0.16f), accentColor.copy(alpha = 0.08f)))
    } else {
        Brush.horizontalGradient(
            listOf(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f),
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.10f),
            ),
        )
    }
    return this
        .padding(horizontal = 8.dp, vertical = 2.dp)
        .clip(shape)
        .background(background)
        .then(
            if (focused && showBorder && themed == null) {
                Modifier.border(2.dp, accentColor.copy(alpha = 0.7f), shape)
            } else {
                Modifier
            },
        )
        .then(if (themed != null) themedFocusRow(Modifier, themed, focused && showBorder, shape) else Modifier)
}

/**
 * A value the D-pad steps: [label] with [valueText], a bar at [fraction], and −/+ buttons for
 * touch. A locks the row for adjustment; while locked Left/Right call [onDecrease]/[onIncrease]
 * and B unlocks it.
 */
@Composable
fun QuickMenuAdjustmentRow(
    label: String,
    valueText: String,
    fraction: Float,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    accentColor: Color,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    val source = remember { MutableInteractionSource() }
    val focusedState: State<Boolean> = source.collectIsFocusedAsState()
    val focused = focusedState.value
    val lockedState = remember { mutableStateOf(false) }
    val locked = lockedState.value
    val bypass = LocalImmersiveInputBypass.current
    val decrease by rememberUpdatedState(onDecrease)
    val increase by rememberUpdatedState(onIncrease)
    val keyHandler = remember(bypass, label) {
        AdjustmentRowKeyHandler(bypass, focusedState, label, lockedState, { decrease() }, { increase() })
    }
    val shape = PluviaTheme.shape(14.dp)
    val rowFocus = themedRowFocus()
    Column(
        modifier = modifier
            .quickMenuRow(focused, accentColor, shape, showBorder = !locked)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { if (!it.isFocused) lockedState.value = false }
            .onPreviewKeyEvent(keyHandler)
            .focusable(interactionSource = source)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = contentColor(rowFocus, focused && !locked, MaterialTheme.colorScheme.onSurface),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The dot is the only sign that Left/Right now change the value.
            if (focused && locked) {
                Text(text = "●", color = accentColor, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(8.dp))
            }
            IconButton(onClick = onDecrease) { Icon(Icons.Filled.Remove, contentDescription = null) }
            Text(
                text = valueText,
                color = accentColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            IconButton(onClick = onIncrease) { Icon(Icons.Filled.Add, contentDescription = null) }
        }
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(shape),
            color = PluviaTheme.toggleColor(accentColor),
            trackColor = PluviaTheme.sliderTrackColor(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)),
        )
    }
}

/** An on/off row: [label] with an optional [description] and a switch showing [checked]. */
@Composable
fun QuickMenuToggleRow(
    label: String,
    checked: Boolean,
    accentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = PluviaTheme.shape(14.dp)
    val rowFocus = themedRowFocus()
    Row(
        modifier = modifier
            .quickMenuRow(focused, accentColor, shape, showBorder = true)
            .clickable(interactionSource = source, indication = null, role = Role.Switch, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = label,
                color = contentColor(rowFocus, focused, MaterialTheme.colorScheme.onSurface),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            if (description != null) {
                Text(
                    text = description,
                    color = contentColor(rowFocus, focused, PluviaTheme.colors.textMuted),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        PluviaSwitch(checked = checked, onCheckedChange = null)
    }
}

/** A screen-effect switch row: [label] and a switch showing [enabled], toggled by the whole row. */
@Composable
fun ScreenEffectToggleRow(
    label: String,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    QuickMenuToggleRow(
        label = label,
        checked = enabled,
        accentColor = PluviaTheme.colors.accentPurple,
        onClick = { onCheckedChange(!enabled) },
        modifier = modifier.fillMaxWidth(),
    )
}

/** A choice chip: [text] in a pill, filled with the accent while [selected]. */
@Composable
fun QuickMenuChoiceChip(
    text: String,
    selected: Boolean,
    accentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = PluviaTheme.shape(20.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) accentColor.copy(alpha = 0.22f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f))
            .border(1.dp, if (selected) accentColor else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), shape)
            .ringClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) accentColor else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
