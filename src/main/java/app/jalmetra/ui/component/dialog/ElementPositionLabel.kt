/*
 * Shows a two-line header for the element editor. The first line holds the element's type name in
 * bold, and the second gives the element's position and the current scale in a smaller, muted
 * style.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R

import com.caltania.inputcontrols.ControlElement

@Composable
internal fun ElementPositionLabel(element: ControlElement, currentScale: MutableFloatState) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = stringResource(R.string.edit_element, element.type.name),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // The coordinates are truncated toward zero, so an x of 120.9 shows as 120, while the
        // scale is passed unrounded and the format string decides its precision. Reading
        // floatValue here makes the label recompose whenever the scale state changes.
        Text(
            text = stringResource(
                R.string.element_position_size,
                element.x.toInt(),
                element.y.toInt(),
                currentScale.floatValue,
            ),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
