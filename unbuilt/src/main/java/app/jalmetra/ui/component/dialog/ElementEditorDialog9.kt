/*
 * Renders the element editor's save button as a composable function object wrapping
 * RingTextButton. On click, it copies all pending editor state into the element through
 * saveChanges, then clears the exit-confirmation flag and calls onDismiss, in that order. The
 * click handler is kept in the composition and rebuilt only when the element, types array, view or
 * onDismiss instance changes. All other inputs reach the handler as properties of this instance,
 * and saveAndDismiss forwards them as state holders that are read only at click time. This means
 * edits made after the handler was built are still saved.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.jalmetra.ui.component.RingTextButton
import com.caltania.inputcontrols.ControlElement
import com.caltania.widget.InputControlsView

/**
 * Every property is passed through to saveChanges, except showExitConfirmationDelegate and
 * onDismiss, which saveAndDismiss handles itself after the save.
 */
internal class ElementEditorDialog9(
    val element: ControlElement,
    val types: Array<ControlElement.Type>,
    val view: InputControlsView,
    val onDismiss: () -> Unit,
    val movementTypeOptions: List<Int?>,
    val lookTypeOptions: List<Int?>,
    val rangeTypes: List<Int?>,
    val currentScaleDelegate: MutableFloatState,
    val currentTextEditedDelegate: MutableState<Boolean>,
    val originalTextDelegate: MutableState<String>,
    val currentTextDelegate: MutableState<String>,
    val currentTypeIndexDelegate: MutableIntState,
    val currentShapeDelegate: MutableState<ControlElement.Shape?>,
    val currentMovementTypeIndexDelegate: MutableIntState,
    val currentLookTypeIndexDelegate: MutableIntState,
    val currentLookSensitivityDelegate: MutableFloatState,
    val currentJoystickSizeDelegate: MutableFloatState,
    val currentRangeTypeIndexDelegate: MutableIntState,
    val currentOrientationDelegate: MutableIntState,
    val currentVisibleSegmentsDelegate: MutableIntState,
    val currentScrollLockedDelegate: MutableState<Boolean>,
    val currentToggleSwitchDelegate: MutableState<Boolean>,
    val currentButtonColorDelegate: MutableIntState,
    val currentButtonActiveColorDelegate: MutableIntState,
    val currentButtonActiveColorCustomDelegate: MutableState<Boolean>,
    val currentButtonOpacityInheritedDelegate: MutableState<Boolean>,
    val currentButtonOpacityDelegate: MutableFloatState,
    val currentButtonStrokeScaleDelegate: MutableFloatState,
    val currentLegacyShooterLookThroughDelegate: MutableState<Boolean>,
    val currentLookThroughDelegate: MutableState<Boolean>,
    val hasUnsavedChangesDelegate: MutableState<Boolean>,
    val showExitConfirmationDelegate: MutableState<Boolean>
):  Function2<Composer, Int, Unit> {
    // Builds or reuses the save callback, then emits the button. The label content is a shared
    // composable singleton, so only the callback can vary between compositions.
    override fun invoke(composer: Composer, changed: Int) {
        // The body runs when the change flags fail this test or the composer is not skipping;
        // otherwise the button already composed is kept.
        if (changed and 0x3 != 0x2 || !composer.skipping) {
            // Trace events are emitted only while a trace is being recorded, and this start is
            // always closed by traceEventEnd before the method returns.
            if (isTraceInProgress()) {
                traceEventStart(
                    60264707,
                    changed,
                    -1,
                    "app.jalmetra.ui.component.dialog.ElementEditorDialog.<anonymous> (ElementEditorDialog.kt:1121)"
                )
            }
            composer.startReplaceGroup(-1224400529)
            // Only these four inputs are compared. The non-short-circuit or runs every comparison
            // so that each stored value stays current. The other properties are not keys, so a
            // kept callback keeps reading them from the instance it was created in.
            val invalid =
                composer.changedInstance(
                    element
                ) or
                        composer.changedInstance(
                            types
                        ) or
                        composer.changedInstance(
                            view
                        ) or composer.changed(onDismiss)
            // Composer.Empty marks the first pass, when no callback has been stored yet.
            var saveCallback = composer.rememberedValue()
            if (invalid || saveCallback == Composer.Empty) {
                saveCallback = object : Function0<Unit> {
                    override fun invoke() {
                        // State holders are passed rather than their values, so saveChanges sees
                        // what the editor holds at click time, not at composition time.
                        saveAndDismiss(
                            onDismiss,
                            element,
                            types,
                            movementTypeOptions,
                            lookTypeOptions,
                            rangeTypes,
                            view,
                            currentScaleDelegate,
                            currentTextEditedDelegate,
                            originalTextDelegate,
                            currentTextDelegate,
                            currentTypeIndexDelegate,
                            currentShapeDelegate,
                            currentMovementTypeIndexDelegate,
                            currentLookTypeIndexDelegate,
                            currentLookSensitivityDelegate,
                            currentJoystickSizeDelegate,
                            currentRangeTypeIndexDelegate,
                            currentOrientationDelegate,
                            currentVisibleSegmentsDelegate,
                            currentScrollLockedDelegate,
                            currentToggleSwitchDelegate,
                            currentButtonColorDelegate,
                            currentButtonActiveColorDelegate,
                            currentButtonActiveColorCustomDelegate,
                            currentButtonOpacityInheritedDelegate,
                            currentButtonOpacityDelegate,
                            currentButtonStrokeScaleDelegate,
                            currentLegacyShooterLookThroughDelegate,
                            currentLookThroughDelegate,
                            hasUnsavedChangesDelegate,
                            showExitConfirmationDelegate
                        )
                    }
                }
                composer.updateRememberedValue(saveCallback)
            }
            @Suppress("UNCHECKED_CAST")
            val onSaveClick = saveCallback as () -> Unit
            composer.endReplaceGroup()
            // The click handler is the only input that differs between compositions.
            RingTextButton(onClick = onSaveClick,
                content = `ComposableSingletons$ElementEditorDialogKt`.`lambda$1586314384`,
                `$composer` = composer,
                `$changed` = 805306368,
                `$default` = 0x1FE)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing this scope reads has changed, so the existing button is kept without
            // rebuilding its handler.
            composer.skipToGroupEnd()
        }
    }

    // Saving runs before dismissal so the element is fully updated before the dialog is removed;
    // otherwise the caller's dismiss handling would see the old values. The exit-confirmation flag
    // is cleared here as well, which lets one method serve both the save button and a save chosen
    // from the exit confirmation.
    private fun saveAndDismiss(
        onDismiss: () -> Unit,
        element: ControlElement,
        types: Array<ControlElement.Type>,
        movementTypeOptions: List<Int?>,
        lookTypeOptions: List<Int?>,
        rangeTypes: List<Int?>,
        view: InputControlsView,
        currentScaleDelegate: MutableFloatState,
        currentTextEditedDelegate: MutableState<Boolean>,
        originalTextDelegate: MutableState<String>,
        currentTextDelegate: MutableState<String>,
        currentTypeIndexDelegate: MutableIntState,
        currentShapeDelegate: MutableState<ControlElement.Shape?>,
        currentMovementTypeIndexDelegate: MutableIntState,
        currentLookTypeIndexDelegate: MutableIntState,
        currentLookSensitivityDelegate: MutableFloatState,
        currentJoystickSizeDelegate: MutableFloatState,
        currentRangeTypeIndexDelegate: MutableIntState,
        currentOrientationDelegate: MutableIntState,
        currentVisibleSegmentsDelegate: MutableIntState,
        currentScrollLockedDelegate: MutableState<Boolean>,
        currentToggleSwitchDelegate: MutableState<Boolean>,
        currentButtonColorDelegate: MutableIntState,
        currentButtonActiveColorDelegate: MutableIntState,
        currentButtonActiveColorCustomDelegate: MutableState<Boolean>,
        currentButtonOpacityInheritedDelegate: MutableState<Boolean>,
        currentButtonOpacityDelegate: MutableFloatState,
        currentButtonStrokeScaleDelegate: MutableFloatState,
        currentLegacyShooterLookThroughDelegate: MutableState<Boolean>,
        currentLookThroughDelegate: MutableState<Boolean>,
        hasUnsavedChangesDelegate: MutableState<Boolean>,
        showExitConfirmationDelegate: MutableState<Boolean> )
    {

        // Receives the element, the types array, the three option lists, the view and every
        // current-value holder, plus the unsaved-changes flag. The exit-confirmation flag and
        // onDismiss are not passed in.
        saveChanges(element,
            types,
            movementTypeOptions,
            lookTypeOptions,
            rangeTypes,
            view,
            currentScaleDelegate,
            currentTextEditedDelegate,
            originalTextDelegate,
            currentTextDelegate,
            currentTypeIndexDelegate,
            currentShapeDelegate,
            currentMovementTypeIndexDelegate,
            currentLookTypeIndexDelegate,
            currentLookSensitivityDelegate,
            currentJoystickSizeDelegate,
            currentRangeTypeIndexDelegate,
            currentOrientationDelegate,
            currentVisibleSegmentsDelegate,
            currentScrollLockedDelegate,
            currentToggleSwitchDelegate,
            currentButtonColorDelegate,
            currentButtonActiveColorDelegate,
            currentButtonActiveColorCustomDelegate,
            currentButtonOpacityInheritedDelegate,
            currentButtonOpacityDelegate,
            currentButtonStrokeScaleDelegate,
            currentLegacyShooterLookThroughDelegate,
            currentLookThroughDelegate,
            hasUnsavedChangesDelegate
        )
        // Setting the flag to false closes any exit-confirmation prompt, so it cannot be left
        // showing over a dialog that is being closed.
        showExitConfirmationDelegate.value = false
        // Called last, after the element holds the saved values and the confirmation is hidden.
        onDismiss()
    }
}
