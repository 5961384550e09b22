/*
 * Renders the element editor's body as a composable function object that switches between two
 * screens. While showSizeAdjusterDelegate is true, it shows SizeAdjusterOverlay for the element.
 * Otherwise, it shows a full-screen Scaffold whose top bar and content come from
 * ElementEditorDialog6Content5 and ElementEditorDialog6Content6. The caller owns all the state
 * holders; this class only reads them, writes them and forwards them, so both screens and the
 * overlay see the same values. Overlay callbacks are kept in the composition so they keep their
 * identity across recompositions. Scale edits update currentScaleDelegate and mark unsaved
 * changes, while cancel restores originalScaleDelegate into both the state and the element.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.caltania.inputcontrols.ControlElement
import com.caltania.widget.InputControlsView

/**
 * Captures every value the editor body needs and is invoked with a Composer and change flags. Most
 * properties are state holders that are passed on unchanged to the top-bar and content
 * composables. Only the scale, size-adjuster, unsaved-changes and original-scale holders are
 * written by this class's own methods.
 */
internal class ElementEditorDialog6(
    private  val element: ControlElement,
    private  val view: InputControlsView,
    private  val showSizeAdjusterDelegate:MutableState<Boolean>,
    private  val currentScaleDelegate: MutableFloatState,
    private  val hasUnsavedChangesDelegate:MutableState<Boolean>,
    private  val originalScaleDelegate: MutableFloatState,
    private  val onDismiss:()->Unit,
    private  val showExitConfirmationDelegate:MutableState<Boolean>,
    private  val types: Array<ControlElement.Type>,
    private  val onSave:()->Unit,
    private  val movementTypeOptions: List<kotlin.Int?>,
    private  val lookTypeOptions: List<kotlin.Int?>,
    private  val rangeTypes: List<kotlin.Int?>,
    private  val currentTextEditedDelegate:MutableState<Boolean>,
    private  val originalTextDelegate:MutableState<String>,
    private  val currentTextDelegate:MutableState<String>,
    private  val currentTypeIndexDelegate: MutableIntState,
    private  val currentShapeDelegate:MutableState<ControlElement.Shape?>,
    private  val currentMovementTypeIndexDelegate: MutableIntState,
    private  val currentLookTypeIndexDelegate: MutableIntState,
    private  val currentLookSensitivityDelegate: MutableFloatState,
    private  val currentJoystickSizeDelegate: MutableFloatState,
    private  val currentRangeTypeIndexDelegate: MutableIntState,
    private  val currentOrientationDelegate: MutableIntState,
    private  val currentVisibleSegmentsDelegate: MutableIntState,
    private  val currentScrollLockedDelegate:MutableState<Boolean>,
    private  val currentToggleSwitchDelegate:MutableState<Boolean>,
    private  val currentButtonColorDelegate: MutableIntState,
    private  val currentButtonActiveColorDelegate: MutableIntState,
    private  val currentButtonActiveColorCustomDelegate:MutableState<Boolean>,
    private  val currentButtonOpacityInheritedDelegate:MutableState<Boolean>,
    private  val currentButtonOpacityDelegate: MutableFloatState,
    private  val currentButtonStrokeScaleDelegate: MutableFloatState,
    private  val currentLegacyShooterLookThroughDelegate:MutableState<Boolean>,
    private  val currentLookThroughDelegate:MutableState<Boolean>,
    private  val initialDisplayText: String,
    private  val bindingsRefreshKeyDelegate: MutableIntState,
    private  val bindingSlotToEditDelegate:MutableState<ElementTriggerDialog.BindingSlot?>,
    private  val rangeTypeLabels: List<String?>,
    private  val movementTypeLabels: List<String?>,
    private  val lookTypeLabels: List<String?>,
    private  val currentButtonColorTextDelegate:MutableState<String>,
    private  val currentButtonActiveColorTextDelegate:MutableState<String>,
    private  val context: Context,
) : Function2<Composer, Int, Unit> {
    // Reads showSizeAdjusterDelegate.value during composition, which subscribes this scope to it,
    // so setting the flag from either screen recomposes into the other branch.
    override operator fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // The body runs when the change flags fail this test or the composer is not skipping.
        // Otherwise the previous output is kept through skipToGroupEnd.
        if (changed and 0x3 != 0x2 || !composer.skipping) {
            // Trace events are emitted only while a trace is being recorded, and this start is
            // always paired with traceEventEnd after both branches.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1395261020,
                    changed,
                    -1,
                    "app.jalmetra.ui.component.dialog.ElementEditorDialog.<anonymous> (ElementEditorDialog.kt:336)"
                )
            }
            if (showSizeAdjusterDelegate.value) {
                // The two branches use different replace-group keys, so switching between overlay
                // and scaffold drops the remembered callbacks of the branch that is left.
                composer.startReplaceGroup(472573481)
                val element = element
                val view = view
                // Reading floatValue here subscribes this scope, so each scale change recomposes
                // the overlay with the new value.
                val readScale = currentScaleDelegate.floatValue
                composer.startReplaceGroup(-1633490746)
                val scaleState =
                    currentScaleDelegate
                val unsavedChangesState = hasUnsavedChangesDelegate
                // rememberedValue returns Composer.Empty only on the first pass, so this callback
                // is built once and reused. It captures only state holders, whose identity does
                // not change, so it needs no invalidation keys.
                var scaleChangeCallback = composer.rememberedValue()
                if (scaleChangeCallback == Composer.Empty) {
                    scaleChangeCallback =
                        object : Function1<Float, Unit> {
                            // Called with each new scale chosen in the overlay, for example 1.25,
                            // which becomes the current scale and sets the unsaved flag.
                            override fun invoke(p1: Float) {
                                updateScale(scaleState,
                                    unsavedChangesState,
                                    p1
                                    )
                            }
                        }
                    composer.updateRememberedValue(scaleChangeCallback)
                }
                @Suppress("UNCHECKED_CAST")
                val onScaleChange =
                    scaleChangeCallback as (Float) -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(5004770)
                val sizeAdjusterState =
                    showSizeAdjusterDelegate
                // Dismissing only hides the overlay; the scale chosen so far stays in
                // currentScaleDelegate, unlike the cancel callback, which restores it.
                var dismissCallback = composer.rememberedValue()
                if (dismissCallback == Composer.Empty) {
                    dismissCallback =
                        object : Function0<Unit> {
                            override fun invoke() {
                                hideSizeAdjuster(sizeAdjusterState)
                            }
                        }
                    composer.updateRememberedValue(dismissCallback)
                }
                @Suppress("UNCHECKED_CAST")
                val onSizeAdjusterDismiss =
                    dismissCallback as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1224400529)
                // The cancel callback captures element and view, so it is rebuilt when either
                // instance changes. The non-short-circuit or makes both comparisons run every
                // time, so both stored values stay current.
                val cancelInvalid =
                    composer.changedInstance(element) or
                            composer.changedInstance(
                                view
                            )
                val cancelElement = element
                val cancelView = view
                val originalScaleState =
                    originalScaleDelegate
                val cancelScaleState = currentScaleDelegate
                val cancelSizeAdjusterState = showSizeAdjusterDelegate
                var cancelCallback = composer.rememberedValue()
                // A stale callback would write the original scale into an element or view no
                // longer on screen, which is why a change of instance forces a new one.
                if (cancelInvalid || cancelCallback == Composer.Empty) {
                    cancelCallback = object : Function0<Unit> {
                        override fun invoke() {
                            return cancelResize(
                                cancelElement,
                                cancelView,
                                originalScaleState,
                                cancelScaleState,
                                cancelSizeAdjusterState
                            )
                        }
                    }
                    composer.updateRememberedValue(cancelCallback)
                }
                @Suppress("UNCHECKED_CAST")
                val onCancel = cancelCallback as () -> Unit
                composer.endReplaceGroup()
                composer.startReplaceGroup(-1224400529)
                // Uses the same element and view test as cancel, for the same reason: the reset
                // callback writes to both.
                val resetInvalid =
                    composer.changedInstance(element) or
                            composer.changedInstance(
                                view
                            )
                val resetElement = element
                val resetView = view
                val resetScaleState =
                    currentScaleDelegate
                val resetUnsavedChangesState = hasUnsavedChangesDelegate
                var resetCallback = composer.rememberedValue()
                if (resetInvalid || resetCallback == Composer.Empty) {
                    resetCallback = object : Function0<Unit> {
                        override fun invoke() {
                            return resetScale(
                                resetElement,
                                resetView,
                                resetScaleState,
                                resetUnsavedChangesState
                            )
                        }
                    }
                    composer.updateRememberedValue(resetCallback)
                }
                @Suppress("UNCHECKED_CAST")
                val onReset = resetCallback as () -> Unit
                composer.endReplaceGroup()
                // Receives element and view directly, the scale read above and the four remembered
                // callbacks. Only the callbacks change state, each through one of the private
                // methods below.
                SizeAdjusterOverlay(
                    element = element,
                    view = view,
                    scale = readScale,
                    onScaleChange = onScaleChange,
                    onDismiss = onSizeAdjusterDismiss,
                    onCancel = onCancel,
                    onReset = onReset,
                    `$composer` = composer,
                    `$changed` = 27648
                )
                composer.endReplaceGroup()
            } else {
                // Editing branch, used whenever the size adjuster is hidden.
                composer.startReplaceGroup(474586683)
                // rememberComposableLambda keeps each slot lambda's identity across recompositions
                // while updating the block it runs. The top bar gets the save, dismiss,
                // exit-confirmation and option-list inputs. The content gets the labels, binding
                // state, colour text, size-adjuster flag and Context, through which editing can
                // reopen the overlay.
                Scaffold(
                    modifier = Modifier
                        .fillMaxSize(),
                    topBar = rememberComposableLambda(
                        -554315460,
                        true,
                        ElementEditorDialog6Content5(
                            element,
                            currentScaleDelegate,
                            onDismiss,
                            hasUnsavedChangesDelegate,
                            showExitConfirmationDelegate,
                            types,
                            view,
                            onSave,
                            movementTypeOptions,
                            lookTypeOptions,
                            rangeTypes,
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
                            currentToggleSwitchDelegate, currentButtonColorDelegate, currentButtonActiveColorDelegate,
                            currentButtonActiveColorCustomDelegate, currentButtonOpacityInheritedDelegate,
                            currentButtonOpacityDelegate, currentButtonStrokeScaleDelegate,
                            currentLegacyShooterLookThroughDelegate, currentLookThroughDelegate,
                            ), composer, 0x36
                    ),
                    content = rememberComposableLambda(
                        -767733103,
                        true,
                        ElementEditorDialog6Content6(
                            types,
                            element,
                            view,
                            currentTextDelegate,
                            initialDisplayText,
                            currentTextEditedDelegate,
                            originalTextDelegate,
                            hasUnsavedChangesDelegate,
                            currentTypeIndexDelegate,
                            currentShapeDelegate,
                            bindingsRefreshKeyDelegate,
                            bindingSlotToEditDelegate,
                            rangeTypeLabels,
                            rangeTypes,
                            currentRangeTypeIndexDelegate,
                            currentVisibleSegmentsDelegate,
                            currentOrientationDelegate,
                            currentScrollLockedDelegate,
                            movementTypeLabels,
                            lookTypeLabels,
                            currentMovementTypeIndexDelegate,
                            currentLookTypeIndexDelegate,
                            currentLookSensitivityDelegate,
                            currentJoystickSizeDelegate,
                            currentButtonColorDelegate,
                            currentButtonActiveColorDelegate,
                            currentButtonOpacityDelegate,
                            currentButtonStrokeScaleDelegate,
                            currentButtonColorTextDelegate,
                            currentButtonActiveColorTextDelegate,
                            currentButtonActiveColorCustomDelegate,
                            currentButtonOpacityInheritedDelegate,
                            currentScaleDelegate,
                            showSizeAdjusterDelegate,
                            currentToggleSwitchDelegate, currentLookThroughDelegate, context,
                            currentLegacyShooterLookThroughDelegate
                        ),
                        composer, 0x36),
                    `$composer` = composer,
                    `$changed` = 805306422,
                    `$default` = 0x1FC
                )
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing this scope reads has changed, so the children already in the composition are
            // kept as they are.
            composer.skipToGroupEnd()
        }
    }

    // Only the state holder and the unsaved flag are written; element.scale is not set here,
    // unlike cancelResize and resetScale. The unsaved flag is set even when the new scale equals
    // the old one.
    private fun updateScale(
        scaleState: MutableFloatState,
        unsavedChangesState: MutableState<Boolean>,
        scale: Float
    ) {
        scaleState.floatValue = scale
        unsavedChangesState.value = true
        return Unit
    }

    // Leaves currentScaleDelegate and the unsaved flag as they are, so any resize is kept as a
    // pending edit.
    private fun hideSizeAdjuster(sizeAdjusterState: MutableState<Boolean>): Unit {
        sizeAdjusterState.value = false
    }

    // Restores the scale the element had before the size adjuster was opened.
    private fun cancelResize(
        element: ControlElement,
        view: InputControlsView,
        originalScaleState: MutableFloatState,
        currentScaleState: MutableFloatState,
        sizeAdjusterState: MutableState<Boolean>
    ): Unit {
        // Both the state and the element are set from the original, so the editor and the drawn
        // control agree. For example, with an original of 1.5 and a current of 2.0, both become
        // 1.5. The unsaved flag is not cleared here.
        currentScaleState.floatValue = originalScaleState.floatValue
        element.scale = originalScaleState.floatValue
        // InputControlsView is a View, and invalidate schedules a redraw so the control shows the
        // restored size.
        view.invalidate()
        // The overlay closes only after the scale is restored, so the next composition of the
        // editor reads the original value.
        sizeAdjusterState.value = false
        return Unit
    }

    // Sets the scale to 1.0 on both the state and the element, and keeps the overlay open so the
    // user can adjust it further. For example, a scale of 0.8 becomes 1.0 and the unsaved flag
    // becomes true. The flag is set even if the scale was already 1.0.
    private fun resetScale(
        element: ControlElement,
        view: InputControlsView,
        currentScaleState: MutableFloatState,
        unsavedChangesState: MutableState<Boolean>
    ): Unit {
        currentScaleState.floatValue = 1.0f
        element.scale = 1.0f
        unsavedChangesState.value = true
        // A redraw is needed because element.scale was changed outside Compose, and the view does
        // not observe Compose state.
        view.invalidate()
        return Unit
    }
}
