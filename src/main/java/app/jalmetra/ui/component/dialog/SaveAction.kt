/*
 * Shows the dialog's save button. A click hands the element, the view, the option lists and every
 * editor state to saveChanges, then calls onSave, so the caller is told only after saveChanges has
 * returned. The states are MutableState holders shared with the rest of the editor. The values
 * saved are therefore whatever they hold at click time, not at composition time.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton

import com.caltania.inputcontrols.ControlElement
import com.caltania.widget.InputControlsView

/**
 * As a RowScope extension, it can be called only from inside a Row's content lambda.
 */
@Composable
internal fun RowScope.SaveAction(
    element: ControlElement,
    types: Array<ControlElement.Type>,
    view: InputControlsView,
    onSave: () -> Unit,
    movementTypeOptions: List<String>,
    lookTypeOptions: List<String>,
    rangeTypes: List<ControlElement.Range>,
    currentScale: MutableFloatState,
    currentTextEdited: MutableState<Boolean>,
    originalText: MutableState<String>,
    currentText: MutableState<String>,
    currentTypeIndex: MutableIntState,
    currentShape: MutableState<ControlElement.Shape>,
    currentMovementTypeIndex: MutableIntState,
    currentLookTypeIndex: MutableIntState,
    currentLookSensitivity: MutableFloatState,
    currentJoystickSize: MutableFloatState,
    currentRangeTypeIndex: MutableIntState,
    currentOrientation: MutableIntState,
    currentVisibleSegments: MutableIntState,
    currentScrollLocked: MutableState<Boolean>,
    currentToggleSwitch: MutableState<Boolean>,
    currentButtonColor: MutableIntState,
    currentButtonActiveColor: MutableIntState,
    currentButtonActiveColorCustom: MutableState<Boolean>,
    currentButtonOpacityInherited: MutableState<Boolean>,
    currentButtonOpacity: MutableFloatState,
    currentButtonStrokeScale: MutableFloatState,
    currentLegacyShooterLookThrough: MutableState<Boolean>,
    currentLookThrough: MutableState<Boolean>,
    hasUnsavedChanges: MutableState<Boolean>,
) {
    // saveChanges takes its arguments in a different order from this function's parameters, with
    // view placed after rangeTypes. Many neighbouring parameters share a type, such as the several
    // MutableIntState indices, so swapping two of them would still compile and save values into
    // the wrong fields. If saveChanges throws, onSave is never reached.
    RingIconButton(
        onClick = {

            // Save all changes
            saveChanges(
                element,
                types,
                movementTypeOptions,
                lookTypeOptions,
                rangeTypes,
                view,
                currentScale,
                currentTextEdited,
                originalText,
                currentText,
                currentTypeIndex,
                currentShape,
                currentMovementTypeIndex,
                currentLookTypeIndex,
                currentLookSensitivity,
                currentJoystickSize,
                currentRangeTypeIndex,
                currentOrientation,
                currentVisibleSegments,
                currentScrollLocked,
                currentToggleSwitch,
                currentButtonColor,
                currentButtonActiveColor,
                currentButtonActiveColorCustom,
                currentButtonOpacityInherited,
                currentButtonOpacity,
                currentButtonStrokeScale,
                currentLegacyShooterLookThrough,
                currentLookThrough,
                hasUnsavedChanges,
            )
            onSave()
        }
    ) {
        // The button shows no text, so the save string serves as the icon's accessibility label.
        Icon(Icons.Default.Check, contentDescription = stringResource(R.string.save))
    }
}
