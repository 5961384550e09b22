package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.settingsTileColors
import app.jalmetra.ui.theme.settingsTileColorsAlt

/**
 * A settings row with a slider: [title], [subtitle], the slider over [valueRange] ([steps] stops
 * between its ends, none for a smooth slider) and [valueText]. With focus, D-pad left and right
 * move it a step (a twentieth of the range on a smooth slider). [useAltColors] draws it on the
 * screen's tile surface instead of the dialog's.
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
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused = interactionSource.collectIsFocusedAsState()
    val step = (valueRange.endInclusive - valueRange.start) / (if (steps > 0) steps + 1 else 20)
    val background = if (useAltColors) settingsTileColors().containerColor else settingsTileColorsAlt().containerColor
    Column(Modifier.background(background)) {
        SettingsSliderBlockContent(
            PluviaTheme.shape(8.dp), interactionSource, value, valueRange, step, onValueChange, isFocused, title, subtitle, steps, valueText,
        ).Content()
    }
}

/** Moves [value] one [step] in [direction] (1 or -1), kept inside [range]. */
internal fun adjustValue(value: Float, range: ClosedFloatingPointRange<Float>, step: Float, onValueChange: (Float) -> Unit, direction: Int) =
    onValueChange((value + direction * step).coerceIn(range.start, range.endInclusive))

/** Slider colours of the settings rows: the theme's track, on a dialog or ([alt]) on a screen tile. */
@Composable
internal fun settingsSliderColors(alt: Boolean): SliderColors = SliderDefaults.colors(
    thumbColor = MaterialTheme.colorScheme.primary,
    activeTrackColor = MaterialTheme.colorScheme.primary,
    inactiveTrackColor = PluviaTheme.sliderTrackColor(if (alt) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.outlineVariant),
)

/** A section title inside a settings dialog. */
@Composable
internal fun SettingsDialogSectionHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** A dropdown row choosing one of [options] (shown as [labels]); reports the chosen option. */
@Composable
internal fun SettingsDropdownBlock(
    title: String,
    current: Int,
    options: List<Int>,
    labels: List<String>,
    supportingText: String,
    onValueChange: (Int) -> Unit,
) {
    SettingsListDropdown(
        value = options.indexOf(current).coerceAtLeast(0),
        items = labels,
        onItemSelected = { onValueChange(options[it]) },
        title = { Text(title) },
        subtitle = { Text(supportingText) },
        colors = settingsTileColorsAlt(),
    )
}

/** Rows that belong together, set off as one block. */
@Composable
internal fun GestureBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f), PluviaTheme.shape(8.dp)),
        content = content,
    )
}
