/*
 * Renders one settings row as a focusable column with a title, a subtitle, and a slider beside its
 * value text, and sends D-pad left/right presses on the row to a SettingsSliderKeyHandler. The
 * caller owns all state: value, the focus State and valueText come in through the constructor, and
 * every change goes out through onValueChange, whether from dragging the slider or from a key
 * press. Only the column takes focus, so the row highlight and the text colours all follow the
 * single isFocused flag.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.component.themedRowFocus
import app.jalmetra.ui.component.themedRowFocusContent
import app.jalmetra.ui.component.ThemedSlider
import kotlin.ranges.ClosedFloatingPointRange

/** A settings row with a slider (title, subtitle, slider + value label). */
internal class SettingsSliderBlockContent(
    private val focusShape: Shape,
    private val interactionSource: MutableInteractionSource,
    private val value: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val adjustmentStep: Float,
    private val onValueChange: (Float) -> Unit,
    private val isFocused: State<Boolean>,
    private val title: String,
    private val subtitle: String,
    private val steps: Int,
    private val valueText: String,
) {
    /** A settings row with a slider (title, subtitle, slider + value label). */
    @Composable
    fun Content() {
        // Reading isFocused.value here subscribes this composable to the focus State, so the row
        // highlight is redrawn whenever focus enters or leaves.
        val rowFocus = Modifier.fillMaxWidth().themedRowFocus(
            focused = isFocused.value,
            shape = focusShape,
        )

        // Keyed on the handler's inputs, so a new handler is built whenever value changes; without
        // these keys it would keep the first value, and every press would step from that stale
        // number.
        val keyHandler = remember(value, valueRange, adjustmentStep, onValueChange) {
            SettingsSliderKeyHandler(
                value = value,
                valueRange = valueRange,
                adjustmentStep = adjustmentStep,
                onValueChange = onValueChange,
            )
        }

        // focusRing and focusable share interactionSource, so the focus interactions that
        // focusable emits drive the ring; padding comes last so the highlight and ring cover the
        // padded area.
        Column(
            modifier = rowFocus
                .focusRing(interactionSource, focusShape, 2.dp)
                .focusable(interactionSource = interactionSource)
                .onPreviewKeyEvent(keyHandler)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = themedRowFocusContent(
                    focused = isFocused.value,
                    color = MaterialTheme.colorScheme.onSurface,
                ),
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = themedRowFocusContent(
                    focused = isFocused.value,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                modifier = Modifier.padding(top = 2.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Drags report through the same onValueChange as key presses. The slider's steps
                // and the keys' adjustmentStep are separate inputs.
                ThemedSlider(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        // The row handles left/right keys; the slider itself never takes focus.
                        .focusProperties { canFocus = false },
                    valueRange = valueRange,
                    steps = steps,
                    colors = settingsSliderColors(false),
                )
                // valueText comes from the caller and is not derived from value here, so the
                // caller must keep the two in step.
                Text(
                    text = valueText,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
