/*
 * Builds a scrollable settings form that edits a TouchGestureConfig held in a caller-owned
 * MutableState. Every control reads its current value from configState.value and writes back by
 * replacing the whole config with a copy that changes one field, so the state is always swapped as
 * a new immutable snapshot and Compose recomposes the form from it. Gesture rows are grouped into
 * single-, two- and three-finger sections, each pairing an enable toggle and a subtitle with
 * nested inputs, followed by general options. The showHtml5Extras flag is forwarded to the tap and
 * hold action inputs and also decides whether the relative cursor switch appears at all.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt
import kotlin.ranges.coerceAtLeast

/**
 * Draws only the editor; it keeps no state of its own, so reverting or saving the config is up to
 * whoever owns configState.
 */
@Composable
internal fun TouchGestureSettingsPaddingContent(
    padding: PaddingValues,
    showHtml5Extras: Boolean,
    configState: MutableState<TouchGestureConfig>,
) {
    // Padding comes first, so the insets sit outside the filled, scrolling area; verticalScroll
    // then lets the long list of rows scroll inside those padded bounds.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Section 1: Single-finger gestures
        Text(
            text = stringResource(R.string.gesture_section_single_finger),
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )

        // Each lambda here reads configState.value when it runs, not when it was composed, so a
        // copy always starts from the latest config and does not drop an edit made by another
        // control in between. The enabled flag goes to both the row and its inputs, and the
        // subtitle is recomputed from the stored action, so it follows a new selection on the next
        // recomposition.
        GestureRow(
            title = stringResource(R.string.gesture_tap),
            enabled = configState.value.tapEnabled,
            onEnabledChange = { configState.value = configState.value.copy(tapEnabled = it) },
            subtitle = tapHoldActionLabel(configState.value.tapAction)
        ) {
            // Tap action choices depend on showHtml5Extras; the same composable is reused for the
            // two- and three-finger taps with their own fields.
            TapHoldActionInputs(
                currentAction = configState.value.tapAction,
                enabled = configState.value.tapEnabled,
                showHtml5Extras = showHtml5Extras,
                onActionChange = { configState.value = configState.value.copy(tapAction = it) },
            )
        }

        // The subtitle uses the same tapHoldActionLabel as tap, so the stored mouse-button value
        // must be a value that label function accepts; the choices come from
        // HOLD_MOUSE_BUTTON_OPTIONS via an editable dropdown.
        GestureRow(
            title = stringResource(R.string.gesture_hold_mouse_button_while_touching),
            enabled = configState.value.holdMouseButtonWhileTouchingEnabled,
            onEnabledChange = { configState.value = configState.value.copy(holdMouseButtonWhileTouchingEnabled = it) },
            subtitle = tapHoldActionLabel(configState.value.holdMouseButtonWhileTouchingAction)
        ) {
            EditableDropdown(
                label = stringResource(R.string.configured_mouse_button),
                value = configState.value.holdMouseButtonWhileTouchingAction,
                onValueSelected = { configState.value = configState.value.copy(holdMouseButtonWhileTouchingAction = it) },
                options = HOLD_MOUSE_BUTTON_OPTIONS,
                enabled = configState.value.holdMouseButtonWhileTouchingEnabled
            )
        }

        // Unlike the other rows, the subtitle is a fixed string and does not reflect the chosen
        // delay.
        GestureRow(
            title = stringResource(R.string.gesture_double_tap),
            enabled = configState.value.doubleTapEnabled,
            onEnabledChange = { configState.value = configState.value.copy(doubleTapEnabled = it) },
            subtitle = stringResource(R.string.gesture_double_tap_subtitle)
        ) {
            // The allowed range 0..2000 is handed to DelayTextField together with the setter; no
            // enabled flag is passed here, unlike the action inputs.
            DelayTextField(
                label = stringResource(R.string.gesture_double_tap_delay),
                value = configState.value.doubleTapDelay,
                range = 0..2000,
                onChanged = { configState.value = configState.value.copy(doubleTapDelay = it) },
            )
        }

        // The subtitle combines both the hold action and the mouse behaviour, so changing either
        // one updates the summary.
        GestureRow(
            title = stringResource(R.string.gesture_long_press),
            enabled = configState.value.longPressEnabled,
            onEnabledChange = { configState.value = configState.value.copy(longPressEnabled = it) },
            subtitle = holdGestureSubtitle(configState.value.longPressAction, configState.value.longPressMouseBehavior)
        ) {
            // The duration is passed in for display, but no duration callback is wired here; the
            // duration is edited only by the DelayTextField that follows.
            HoldGestureActionInputs(
                currentAction = configState.value.longPressAction,
                currentMouseBehavior = configState.value.longPressMouseBehavior,
                currentDuration = configState.value.longPressDurationMillis,
                enabled = configState.value.longPressEnabled,
                showHtml5Extras = showHtml5Extras,
                onActionChange = { configState.value = configState.value.copy(longPressAction = it) },
                onMouseBehaviorChange = { configState.value = configState.value.copy(longPressMouseBehavior = it) },
            )
            // Hold durations use 100..10000 for every hold gesture, so a hold can never be set
            // below 100 ms, whereas the double-tap delay may go down to 0.
            DelayTextField(
                label = stringResource(R.string.gesture_hold_duration),
                value = configState.value.longPressDurationMillis,
                range = 100..10000,
                onChanged = { configState.value = configState.value.copy(longPressDurationMillis = it) },
            )
        }

        // Drag inputs take no showHtml5Extras, so their choices do not change with that flag; the
        // subtitle comes from panActionLabel.
        GestureRow(
            title = stringResource(R.string.gesture_drag),
            enabled = configState.value.dragEnabled,
            onEnabledChange = { configState.value = configState.value.copy(dragEnabled = it) },
            subtitle = panActionLabel(configState.value.dragAction)
        ) {
            PanGestureActionInputs(
                currentAction = configState.value.dragAction,
                enabled = configState.value.dragEnabled,
                onActionChange = { configState.value = configState.value.copy(dragAction = it) },
            )
        }

        // Section 2: Two-finger gestures
        Text(
            text = stringResource(R.string.gesture_section_two_finger),
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )

        // Same wiring as the single-finger tap, but every read and write targets the twoFingerTap
        // fields; a wrong field name in a copy call would silently edit the other gesture.
        GestureRow(
            title = stringResource(R.string.gesture_two_finger_tap),
            enabled = configState.value.twoFingerTapEnabled,
            onEnabledChange = { configState.value = configState.value.copy(twoFingerTapEnabled = it) },
            subtitle = tapHoldActionLabel(configState.value.twoFingerTapAction)
        ) {
            TapHoldActionInputs(
                currentAction = configState.value.twoFingerTapAction,
                enabled = configState.value.twoFingerTapEnabled,
                showHtml5Extras = showHtml5Extras,
                onActionChange = { configState.value = configState.value.copy(twoFingerTapAction = it) },
            )
        }

        // Mirrors the long-press row with the twoFingerHold fields for action, mouse behaviour and
        // duration.
        GestureRow(
            title = stringResource(R.string.gesture_two_finger_hold),
            enabled = configState.value.twoFingerHoldEnabled,
            onEnabledChange = { configState.value = configState.value.copy(twoFingerHoldEnabled = it) },
            subtitle = holdGestureSubtitle(configState.value.twoFingerHoldAction, configState.value.twoFingerHoldMouseBehavior)
        ) {
            // As with long press, this edits only the action and mouse behaviour; the duration
            // below has its own field.
            HoldGestureActionInputs(
                currentAction = configState.value.twoFingerHoldAction,
                currentMouseBehavior = configState.value.twoFingerHoldMouseBehavior,
                currentDuration = configState.value.twoFingerHoldDurationMillis,
                enabled = configState.value.twoFingerHoldEnabled,
                showHtml5Extras = showHtml5Extras,
                onActionChange = { configState.value = configState.value.copy(twoFingerHoldAction = it) },
                onMouseBehaviorChange = { configState.value = configState.value.copy(twoFingerHoldMouseBehavior = it) },
            )
            // Writes twoFingerHoldDurationMillis with the same 100..10000 bounds as the other hold
            // gestures.
            DelayTextField(
                label = stringResource(R.string.gesture_hold_duration),
                value = configState.value.twoFingerHoldDurationMillis,
                range = 100..10000,
                onChanged = { configState.value = configState.value.copy(twoFingerHoldDurationMillis = it) },
            )
        }

        // Two-finger drag reuses the pan inputs and label, writing only the twoFingerDrag fields.
        GestureRow(
            title = stringResource(R.string.gesture_two_finger_drag),
            enabled = configState.value.twoFingerDragEnabled,
            onEnabledChange = { configState.value = configState.value.copy(twoFingerDragEnabled = it) },
            subtitle = panActionLabel(configState.value.twoFingerDragAction)
        ) {
            PanGestureActionInputs(
                currentAction = configState.value.twoFingerDragAction,
                enabled = configState.value.twoFingerDragEnabled,
                onActionChange = { configState.value = configState.value.copy(twoFingerDragAction = it) },
            )
        }

        // Pinch appears only in the two-finger section and uses zoomActionLabel and
        // PinchGestureActionInputs rather than the pan helpers.
        GestureRow(
            title = stringResource(R.string.gesture_pinch),
            enabled = configState.value.pinchEnabled,
            onEnabledChange = { configState.value = configState.value.copy(pinchEnabled = it) },
            subtitle = zoomActionLabel(configState.value.pinchAction)
        ) {
            PinchGestureActionInputs(
                currentAction = configState.value.pinchAction,
                enabled = configState.value.pinchEnabled,
                onActionChange = { configState.value = configState.value.copy(pinchAction = it) },
            )
        }

        // Section 3: Three-finger gestures
        Text(
            text = stringResource(R.string.gesture_section_three_finger),
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )

        // Three-finger tap repeats the tap wiring against the threeFingerTap fields.
        GestureRow(
            title = stringResource(R.string.gesture_three_finger_tap),
            enabled = configState.value.threeFingerTapEnabled,
            onEnabledChange = { configState.value = configState.value.copy(threeFingerTapEnabled = it) },
            subtitle = tapHoldActionLabel(configState.value.threeFingerTapAction)
        ) {
            TapHoldActionInputs(
                currentAction = configState.value.threeFingerTapAction,
                enabled = configState.value.threeFingerTapEnabled,
                showHtml5Extras = showHtml5Extras,
                onActionChange = { configState.value = configState.value.copy(threeFingerTapAction = it) },
            )
        }

        // Three-finger hold repeats the hold wiring against the threeFingerHold fields.
        GestureRow(
            title = stringResource(R.string.gesture_three_finger_hold),
            enabled = configState.value.threeFingerHoldEnabled,
            onEnabledChange = { configState.value = configState.value.copy(threeFingerHoldEnabled = it) },
            subtitle = holdGestureSubtitle(configState.value.threeFingerHoldAction, configState.value.threeFingerHoldMouseBehavior)
        ) {
            // Action and mouse behaviour only; the duration is set by the field below.
            HoldGestureActionInputs(
                currentAction = configState.value.threeFingerHoldAction,
                currentMouseBehavior = configState.value.threeFingerHoldMouseBehavior,
                currentDuration = configState.value.threeFingerHoldDurationMillis,
                enabled = configState.value.threeFingerHoldEnabled,
                showHtml5Extras = showHtml5Extras,
                onActionChange = { configState.value = configState.value.copy(threeFingerHoldAction = it) },
                onMouseBehaviorChange = { configState.value = configState.value.copy(threeFingerHoldMouseBehavior = it) },
            )
            // Same 100..10000 hold bounds, writing threeFingerHoldDurationMillis.
            DelayTextField(
                label = stringResource(R.string.gesture_hold_duration),
                value = configState.value.threeFingerHoldDurationMillis,
                range = 100..10000,
                onChanged = { configState.value = configState.value.copy(threeFingerHoldDurationMillis = it) },
            )
        }

        // Three-finger drag repeats the pan wiring against the threeFingerDrag fields.
        GestureRow(
            title = stringResource(R.string.gesture_three_finger_drag),
            enabled = configState.value.threeFingerDragEnabled,
            onEnabledChange = { configState.value = configState.value.copy(threeFingerDragEnabled = it) },
            subtitle = panActionLabel(configState.value.threeFingerDragAction)
        ) {
            // No enabled gating beyond threeFingerDragEnabled is applied to these inputs.
            PanGestureActionInputs(
                currentAction = configState.value.threeFingerDragAction,
                enabled = configState.value.threeFingerDragEnabled,
                onActionChange = { configState.value = configState.value.copy(threeFingerDragAction = it) },
            )
        }

        // Section 4: Other settings
        Text(
            text = stringResource(R.string.gesture_section_other),
            modifier = Modifier.padding(start = 14.dp, top = 10.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )

        // Gesture threshold
        DelayTextField(
            label = stringResource(R.string.gesture_threshold),
            value = configState.value.gestureThreshold,
            range = 0..200,
            onChanged = { configState.value = configState.value.copy(gestureThreshold = it) }
        )

        // Mouse drag behavior
        val movementModes = TouchGestureConfig.MOUSE_DRAG_MOVEMENT_MODES
        // indexOf returns -1 when the stored mode is not in MOUSE_DRAG_MOVEMENT_MODES, and
        // coerceAtLeast(0) turns that into 0, so an unknown stored mode is displayed as the first
        // entry. The config itself keeps the unknown value until the user picks an item.
        val currentModeIndex = movementModes.indexOf(configState.value.mouseDragMovementMode).coerceAtLeast(0)
        // Labels are mapped in list order, so label i always describes mode i, which the index
        // lookup on selection depends on.
        val movementModeLabels = movementModes.map { mouseDragMovementModeLabel(it) }
        // The dropdown works in indexes: the selected index is looked up in the same
        // MOUSE_DRAG_MOVEMENT_MODES list the labels came from, so reordering that list changes
        // which mode each label writes.
        SettingsListDropdown(
            colors = settingsTileColorsAlt(),
            title = { Text(text = stringResource(R.string.mouse_drag_movement_mode)) },
            subtitle = { Text(text = stringResource(R.string.mouse_drag_movement_mode_subtitle)) },
            value = currentModeIndex,
            items = movementModeLabels,
            onItemSelected = { index ->
                configState.value = configState.value.copy(mouseDragMovementMode = TouchGestureConfig.MOUSE_DRAG_MOVEMENT_MODES[index])
            },
        )

        // The three switches below each bind a single Boolean field directly, with the same
        // alternate tile colours as the dropdown.
        SettingsSwitch(
            colors = settingsTileColorsAlt(),
            title = { Text(text = stringResource(R.string.gesture_show_click_highlight)) },
            subtitle = { Text(text = stringResource(R.string.gesture_show_click_highlight_subtitle)) },
            state = configState.value.showClickHighlight,
            onCheckedChange = { configState.value = configState.value.copy(showClickHighlight = it) },
        )

        // Toggles showGestureDebugOverlay through the same copy-on-write pattern.
        SettingsSwitch(
            colors = settingsTileColorsAlt(),
            title = { Text(text = stringResource(R.string.gesture_show_debug_overlay)) },
            subtitle = { Text(text = stringResource(R.string.gesture_show_debug_overlay_subtitle)) },
            state = configState.value.showGestureDebugOverlay,
            onCheckedChange = { configState.value = configState.value.copy(showGestureDebugOverlay = it) },
        )

        // Toggles showCursorInTouchscreenMode through the same copy-on-write pattern.
        SettingsSwitch(
            colors = settingsTileColorsAlt(),
            title = { Text(text = stringResource(R.string.show_cursor_in_touchscreen_mode)) },
            subtitle = { Text(text = stringResource(R.string.show_cursor_in_touchscreen_mode_subtitle)) },
            state = configState.value.showCursorInTouchscreenMode,
            onCheckedChange = { configState.value = configState.value.copy(showCursorInTouchscreenMode = it) },
        )

        // When showHtml5Extras is false the switch is not shown, and cursorMode is left as stored
        // rather than reset.
        if (showHtml5Extras) {
            // cursorMode is a string, and the switch reads as on only when it is exactly
            // "relative"; any other value, such as "absolute" or an unrecognised string, shows as
            // off. Turning the switch on writes "relative" and turning it off writes "absolute",
            // so after one toggle an unrecognised value is replaced by one of those two.
            SettingsSwitch(
                colors = settingsTileColorsAlt(),
                title = { Text(text = stringResource(R.string.relative_cursor_mode)) },
                subtitle = { Text(text = stringResource(R.string.relative_cursor_mode_subtitle)) },
                state = configState.value.cursorMode == "relative",
                onCheckedChange = {
                    configState.value = configState.value.copy(cursorMode = if (it) "relative" else "absolute")
                },
            )
        }

        // Bottom padding
        Spacer(Modifier.height(16.dp))
    }
}
