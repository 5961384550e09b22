/*
 * Builds the scrollable editor page for one input-control element as a column of titled settings
 * groups, each filled by its own ElementEditorSection composable. The caller owns every
 * MutableState holder, and the same holder objects are handed to several sections, so an edit in
 * one group shows up in the others on the next recomposition. Most sections also receive
 * hasUnsavedChanges, and the page itself only reads state to pick which groups appear.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.alorma.compose.settings.ui.SettingsGroup
import com.caltania.inputcontrols.ControlElement
import com.caltania.widget.InputControlsView

/**
 * Reads only currentTypeIndex and bindingsRefreshKey directly. Changing either one recomposes the
 * page, which can show or hide the type-specific groups and rebuild the bindings group.
 */
@Composable
internal fun ElementEditorPage(
	padding: PaddingValues,
	types: Array<ControlElement.Type>,
	element: ControlElement,
	view: InputControlsView,
	currentText: MutableState<String>,
	initialDisplayText: String,
	currentTextEdited: MutableState<Boolean>,
	originalText: MutableState<String>,
	hasUnsavedChanges: MutableState<Boolean>,
	currentTypeIndex: MutableIntState,
	currentShape: MutableState<ControlElement.Shape>,
	bindingsRefreshKey: MutableIntState,
	bindingSlotToEdit: MutableState<Int>,
	rangeTypeLabels: List<String>,
	rangeTypes: List<ControlElement.Range>,
	currentRangeTypeIndex: MutableIntState,
	currentVisibleSegments: MutableIntState,
	currentOrientation: MutableIntState,
	currentScrollLocked: MutableState<Boolean>,
	movementTypeLabels: List<String>,
	lookTypeLabels: List<String>,
	currentMovementTypeIndex: MutableIntState,
	currentLookTypeIndex: MutableIntState,
	currentLookSensitivity: MutableFloatState,
	currentJoystickSize: MutableFloatState,
	currentButtonColor: MutableIntState,
	currentButtonActiveColor: MutableIntState,
	currentButtonOpacity: MutableFloatState,
	currentButtonStrokeScale: MutableFloatState,
	currentButtonColorText: MutableState<String>,
	currentButtonActiveColorText: MutableState<String>,
	currentButtonActiveColorCustom: MutableState<Boolean>,
	currentButtonOpacityInherited: MutableState<Boolean>,
	currentScale: MutableFloatState,
	showSizeAdjuster: MutableState<Boolean>,
	currentToggleSwitch: MutableState<Boolean>,
	currentLookThrough: MutableState<Boolean>,
	context: Context,
	currentLegacyShooterLookThrough: MutableState<Boolean>,
) {
	// verticalScroll with rememberScrollState keeps the scroll position across recompositions, so
	// toggling a group does not jump the page back to the top.
	Column(
		modifier = Modifier
			.fillMaxSize()
			.padding(padding)
			.verticalScroll(rememberScrollState()),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {
		SettingsGroup(
			title = { Text(text = "General") },
		) {
			// Also gets bindingsRefreshKey, so this section shares the same counter that the key
			// block below uses to rebuild the bindings group.
			ElementEditorSection1(
				element = element,
				view = view,
				currentText = currentText,
				initialDisplayText = initialDisplayText,
				currentTextEdited = currentTextEdited,
				originalText = originalText,
				hasUnsavedChanges = hasUnsavedChanges,
				currentTypeIndex = currentTypeIndex,
				currentShape = currentShape,
				bindingsRefreshKey = bindingsRefreshKey,
			)
		}
		// Rebuild the bindings group whenever the bindings refresh key changes.
		key(bindingsRefreshKey.intValue) {
			// Everything composed inside this group, including any remembered state in
			// ElementEditorSection2, is discarded and created again when the key value changes.
			SettingsGroup(
				title = { Text(text = "Bindings") },
			) {
				ElementEditorSection2(
					element = element,
					view = view,
					hasUnsavedChanges = hasUnsavedChanges,
					bindingsRefreshKey = bindingsRefreshKey,
					bindingSlotToEdit = bindingSlotToEdit,
				)
			}
		}
		// currentTypeIndex must be a valid index into types, or this lookup throws. Because the
		// lookup yields a single enum constant, at most one of this group and the Shooter Mode
		// group is shown.
		if (types[currentTypeIndex.intValue] == ControlElement.Type.RANGE_BUTTON) {
			SettingsGroup(
				title = { Text(text = "Range Button") },
			) {
				ElementEditorSection3(
					rangeTypeLabels = rangeTypeLabels,
					element = element,
					view = view,
					rangeTypes = rangeTypes,
					currentRangeTypeIndex = currentRangeTypeIndex,
					currentVisibleSegments = currentVisibleSegments,
					hasUnsavedChanges = hasUnsavedChanges,
					currentOrientation = currentOrientation,
					currentScrollLocked = currentScrollLocked,
				)
			}
		}
		// The group appears or disappears as soon as currentTypeIndex changes, since the index is
		// read here during composition.
		if (types[currentTypeIndex.intValue] == ControlElement.Type.SHOOTER_MODE) {
			SettingsGroup(
				title = { Text(text = "Shooter Mode") },
			) {
				ElementEditorSection4(
					movementTypeLabels = movementTypeLabels,
					lookTypeLabels = lookTypeLabels,
					currentMovementTypeIndex = currentMovementTypeIndex,
					hasUnsavedChanges = hasUnsavedChanges,
					currentLookTypeIndex = currentLookTypeIndex,
					currentLookSensitivity = currentLookSensitivity,
					currentJoystickSize = currentJoystickSize,
				)
			}
		}
		SettingsGroup(
			title = { Text(text = "Appearance") },
		) {
			// Gets the type index, text, shape, orientation and segment count as well as the
			// colour and scale holders, so it can work from the values currently being edited
			// rather than only from the element.
			ElementEditorSection5(
				types = types,
				element = element,
				currentTypeIndex = currentTypeIndex,
				currentText = currentText,
				currentShape = currentShape,
				currentOrientation = currentOrientation,
				currentVisibleSegments = currentVisibleSegments,
				currentButtonColor = currentButtonColor,
				currentButtonActiveColor = currentButtonActiveColor,
				currentButtonOpacity = currentButtonOpacity,
				currentButtonStrokeScale = currentButtonStrokeScale,
				currentButtonColorText = currentButtonColorText,
				hasUnsavedChanges = hasUnsavedChanges,
				currentButtonActiveColorText = currentButtonActiveColorText,
				currentButtonActiveColorCustom = currentButtonActiveColorCustom,
				currentButtonOpacityInherited = currentButtonOpacityInherited,
				currentScale = currentScale,
				showSizeAdjuster = showSizeAdjuster,
				currentToggleSwitch = currentToggleSwitch,
				currentLookThrough = currentLookThrough,
				context = context,
				view = view,
				currentLegacyShooterLookThrough = currentLegacyShooterLookThrough,
			)
		}
		SettingsGroup(
			title = { Text(text = "Info") },
		) {
			// Receives only the element and no state holders, so it reflects the element itself
			// and is not updated directly by edits held in the page's states.
			ElementEditorSection6(element)
		}
	}
}
