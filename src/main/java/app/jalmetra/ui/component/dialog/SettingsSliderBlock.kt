package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

/**
 * A settings row with a slider: [title] over [subtitle], the slider and [valueText]. The row
 * takes the focus, and left/right move the value one tick ([steps] ticks between the ends; a
 * twentieth of the range on a free slider). [useAltColors] is the second colour set.
 */
@Composable
fun SettingsSliderBlock(
    title: String,
    subtitle: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    valueText: String,
    onValueChange: (Float) -> Unit,
    steps: Int = 0,
    useAltColors: Boolean = false,
) {
    val source = remember { MutableInteractionSource() }
    val focused = source.collectIsFocusedAsState()
    val step = (valueRange.endInclusive - valueRange.start) / (if (steps > 0) steps + 1 else 20)
    SettingsSliderBlockContent(
        RoundedCornerShape(8.dp), source, value, valueRange, step, onValueChange, focused, title, subtitle,
        steps, valueText,
    ).Content()
}

/** The slider colours of a settings row; [alt] gives the second set. */
@Composable
internal fun settingsSliderColors(alt: Boolean): SliderColors {
    val color = if (alt) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary
    return SliderDefaults.colors(thumbColor = color, activeTrackColor = color)
}

/** Moves [value] one [step] in [direction] (-1 or 1), kept inside [valueRange]. */
internal fun adjustValue(
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    step: Float,
    onValueChange: (Float) -> Unit,
    direction: Int,
) {
    onValueChange((value + direction * step).coerceIn(valueRange.start, valueRange.endInclusive))
}
