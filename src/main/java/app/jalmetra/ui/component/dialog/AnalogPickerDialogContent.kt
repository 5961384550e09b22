/*
 * Renders the editing controls for one analog surface inside a dialog column. Each control reads
 * one of the caller's state holders and writes straight back to it on change. Which controls
 * appear depends on the show flags, on `mode`, on `isMenu` and `isGrid`, and on whether `surface`
 * is a stick. Every focusable control gets a `regionIndex` on the shared `nav`, so controller
 * focus moves across regions in a fixed numbering. Choosing a direction, slot, center or click
 * binding only records the choice in `editingDir`, `editingSlot` or `editingClick`, and no code
 * here reads those values back.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.EditCurve
import app.jalmetra.steamcontroller.EditMenuSlot

/** Body of the analog picker dialog column. All editor state is owned by the
 *  caller and passed in as state holders. */
@Composable
internal fun ColumnScope.AnalogPickerDialogContent(
	modeOptions: List<Pair<String, String>>,
	nav: ScNavState,
	showSens: Boolean,
	showDead: Boolean,
	showTouchFeel: Boolean,
	mode: AnalogMode,
	showCurve: Boolean,
	showInvert: Boolean,
	isMenu: Boolean,
	isGrid: Boolean,
	surface: AnalogSurface,
	modeKeyDelegate: MutableState<String>,
	sensDelegate: MutableIntState,
	deadDelegate: MutableIntState,
	smoothingPctDelegate: MutableIntState,
	jitterDelegate: MutableIntState,
	scrollStepDelegate: MutableIntState,
	outStickDelegate: MutableState<String>,
	curveDelegate: MutableState<EditCurve>,
	invertYDelegate: MutableState<Boolean>,
	dUpDelegate: MutableState<EditBinding?>,
	dDownDelegate: MutableState<EditBinding?>,
	dLeftDelegate: MutableState<EditBinding?>,
	dRightDelegate: MutableState<EditBinding?>,
	editingDirDelegate: MutableState<String?>,
	menuColsDelegate: MutableIntState,
	menuRowsDelegate: MutableIntState,
	menuHoldDelegate: MutableState<Boolean>,
	menuOnClickDelegate: MutableState<Boolean>,
	menuDirectionalDelegate: MutableState<Boolean>,
	editingSlotDelegate: MutableState<Int?>,
	menuCenterDelegate: MutableState<EditBinding?>,
	slotsDelegate: MutableState<List<EditMenuSlot>>,
	editingClickDelegate: MutableState<Boolean>,
	clickBindDelegate: MutableState<EditBinding?>,
) {
	// Property delegation on the caller's `MutableState` and `MutableIntState` holders makes each
	// assignment below write through to the caller. Reads are tracked, so a change recomposes
	// every reader of that holder.
	var modeKey by modeKeyDelegate
	var sens by sensDelegate
	var dead by deadDelegate
	var smoothingPct by smoothingPctDelegate
	var jitter by jitterDelegate
	var scrollStep by scrollStepDelegate
	var outStick by outStickDelegate
	var curve by curveDelegate
	var invertY by invertYDelegate
	var dUp by dUpDelegate
	var dDown by dDownDelegate
	var dLeft by dLeftDelegate
	var dRight by dRightDelegate
	var editingDir by editingDirDelegate
	var menuCols by menuColsDelegate
	var menuRows by menuRowsDelegate
	var menuHold by menuHoldDelegate
	var menuOnClick by menuOnClickDelegate
	var slots by slotsDelegate
	var menuDirectional by menuDirectionalDelegate
	var menuCenter by menuCenterDelegate
	// -1 selects the radial center, otherwise the index of the slot being bound.
	var editingSlot by editingSlotDelegate
	var editingClick by editingClickDelegate
	var clickBind by clickBindDelegate

	// Selecting an entry stores only its key string in `modeKey`. The `mode` used by the checks
	// below is a separate parameter, so the controls shown only change after the caller passes a
	// new `mode`.
	LabeledDropdown(
		label = "Behavior",
		options = modeOptions,
		selected = modeKey,
		nav = nav, regionIndex = 0,
		onSelect = { modeKey = it },
	)
	if (showSens) {
		Spacer(Modifier.height(8.dp))
		// Sensitivity is a whole percentage from 25 to 400, so 100 is the midpoint of neither end.
		AnalogSlider(
			label = "Sensitivity", value = sens, min = 25, max = 400, unit = "%",
			nav = nav, regionIndex = 1,
			onChange = { sens = it },
		)
	}
	if (showDead) {
		Spacer(Modifier.height(8.dp))
		AnalogSlider(
			label = "Deadzone", value = dead, min = 0, max = 50, unit = "%",
			nav = nav, regionIndex = 2,
			onChange = { dead = it },
		)
	}
	if (showTouchFeel) {
		Spacer(Modifier.height(8.dp))
		AnalogSlider(
			label = "Smoothing", value = smoothingPct, min = 0, max = 100, unit = "%",
			nav = nav, regionIndex = 2,
			onChange = { smoothingPct = it },
		)
		Spacer(Modifier.height(8.dp))
		AnalogSlider(
			label = "Jitter floor (rest deadzone)", value = jitter, min = 0, max = 100, unit = "",
			nav = nav, regionIndex = 3,
			onChange = { jitter = it },
		)
	}
	// This is gated on `mode` alone, not on any show flag. It appears only for `SCROLL_WHEEL`,
	// with a range of 1000 to 12000.
	if (mode == AnalogMode.SCROLL_WHEEL) {
		Spacer(Modifier.height(8.dp))
		AnalogSlider(
			label = "Scroll step", value = scrollStep, min = 1000, max = 12000, unit = "",
			nav = nav, regionIndex = 3,
			onChange = { scrollStep = it },
		)
	}
	if (mode == AnalogMode.JOYSTICK) {
		Spacer(Modifier.height(8.dp))
		// Each option pairs a stored key with its display text, so `outStick` holds either "LEFT"
		// or "RIGHT", never the label.
		LabeledDropdown(
			label = "Output stick",
			options = listOf("LEFT" to "Left stick", "RIGHT" to "Right stick"),
			selected = outStick,
			nav = nav, regionIndex = 4,
			onSelect = { outStick = it },
		)
	}
	if (showCurve) {
		Spacer(Modifier.height(8.dp))
		// Labels come from the enum names: lowercase the whole name, then capitalize the first
		// letter, so an entry named `ABC` is shown as "Abc". The selected value and stored value
		// are the enum entry itself.
		LabeledDropdown(
			label = "Response curve",
			options = EditCurve.entries.map { it to it.name.lowercase().replaceFirstChar { c -> c.uppercase() } },
			selected = curve,
			nav = nav, regionIndex = 5,
			onSelect = { curve = it },
		)
	}
	if (showInvert) {
		Spacer(Modifier.height(8.dp))
		AnalogToggle(
			label = "Invert Y", checked = invertY,
			nav = nav, regionIndex = 6,
			onCheckedChange = { invertY = it },
		)
	}
	if (mode == AnalogMode.DPAD) {
		Spacer(Modifier.height(8.dp))
		// Regions 7..10 hold UP, DOWN, LEFT, RIGHT.
		val dirItems = listOf(
			"UP" to dUp, "DOWN" to dDown, "LEFT" to dLeft, "RIGHT" to dRight,
		)
		// `idx` runs from 0 to 3 in list order, which gives regions 7 to 10. A click stores the
		// direction string, such as "LEFT", not the binding. `binding` is the value read during
		// this composition.
		dirItems.forEachIndexed { idx, (dir, binding) ->
			ScNavItem(
				nav = nav,
				regionIndex = 7 + idx,
				modifier = Modifier.fillMaxWidth(),
				onClick = { editingDir = dir },
			) { chunkyHighlight ->
				Column(modifier = Modifier.padding(0.dp)) {
					androidx.compose.material3.Text(
						dir,
						style = MaterialTheme.typography.labelSmall,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
					)
					// A bound direction shows its `shortLabel()` in `JetBrainsMono` with the
					// normal text colour. An unbound one falls back to
					// `SurfaceConfig.UNBOUND_TOKEN` in italic body text, with the default font
					// family and the muted variant colour.
					androidx.compose.material3.Text(
						binding?.shortLabel() ?: SurfaceConfig.UNBOUND_TOKEN,
						style = if (binding != null) MaterialTheme.typography.bodyMedium
							else MaterialTheme.typography.bodyMedium.copy(
								fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
							),
						fontFamily = if (binding != null) JetBrainsMono else null,
						color = if (binding != null) MaterialTheme.colorScheme.onSurface
							else MaterialTheme.colorScheme.onSurfaceVariant,
						modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
					)
				}
			}
		}
	}
	// The menu block covers both radial and grid style menus. The slot list and the add item below
	// appear whenever `isMenu` is true, whatever `mode` is.
	if (isMenu) {
		Spacer(Modifier.height(8.dp))
		// Each slider ranges from 1 to 6. These sliders change only `menuCols` and `menuRows`, and
		// the `slots` list below is never resized to match. For example, a 3×2 grid with four
		// slots still lists four entries.
		if (isGrid) {
			AnalogSlider(
				label = "Columns", value = menuCols, min = 1, max = 6, unit = "",
				nav = nav, regionIndex = 11,
				onChange = { menuCols = it },
			)
			AnalogSlider(
				label = "Rows", value = menuRows, min = 1, max = 6, unit = "",
				nav = nav, regionIndex = 12,
				onChange = { menuRows = it },
			)
		}
		// The hold toggle is hidden in `BUTTON_PAD` mode and shown for every other menu mode.
		if (mode != AnalogMode.BUTTON_PAD) {
			AnalogToggle(
				label = "Hold (else commit on release)",
				checked = menuHold,
				nav = nav, regionIndex = 13,
				onCheckedChange = { menuHold = it },
			)
		}
		// No pad click on analog sticks.
		if (!surface.isStick) {
			AnalogToggle(
				label = "Commit on pad click",
				checked = menuOnClick,
				nav = nav, regionIndex = 14,
				onCheckedChange = { menuOnClick = it },
			)
		}
		// Only `RADIAL` gets the directional toggle and the center binding in regions 15 and 16.
		if (mode == AnalogMode.RADIAL) {
			AnalogToggle(
				label = "Directional (8-way movement)",
				checked = menuDirectional,
				nav = nav, regionIndex = 15,
				onCheckedChange = { menuDirectional = it },
			)
			// The center binding is drawn with the same bound and unbound styling as the direction
			// rows.
			ScNavItem(
				nav = nav,
				regionIndex = 16,
				modifier = Modifier.fillMaxWidth(),
				onClick = { editingSlot = -1 },
			) { chunkyHighlight ->
				Column(modifier = Modifier.padding(0.dp)) {
					androidx.compose.material3.Text(
						"Center",
						style = MaterialTheme.typography.labelSmall,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
					)
					androidx.compose.material3.Text(
						menuCenter?.shortLabel() ?: SurfaceConfig.UNBOUND_TOKEN,
						style = if (menuCenter != null) MaterialTheme.typography.bodyMedium
							else MaterialTheme.typography.bodyMedium.copy(
								fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
							),
						fontFamily = if (menuCenter != null) JetBrainsMono else null,
						color = if (menuCenter != null) MaterialTheme.colorScheme.onSurface
							else MaterialTheme.colorScheme.onSurfaceVariant,
						modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
					)
				}
			}
		}
		Spacer(Modifier.height(8.dp))
		// In `BUTTON_PAD` mode the heading reads "Cells (row-major)", which matches the grid; in
		// every other mode it reads "Slots".
		androidx.compose.material3.Text(
			if (mode == AnalogMode.BUTTON_PAD) "Cells (row-major)" else "Slots",
			style = MaterialTheme.typography.labelLarge,
			color = MaterialTheme.colorScheme.primary,
		)
		// Each slot row uses region 20 + index: item 0 edits, item 1 removes.
		slots.forEachIndexed { idx, slot ->
			Row(
				modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
				verticalAlignment = Alignment.CenterVertically,
			) {
				// The shown number is one-based, so the slot at index 0 is labeled "1.".
				androidx.compose.material3.Text(
					"${idx + 1}.",
					modifier = Modifier.width(24.dp),
					style = MaterialTheme.typography.bodyMedium,
				)
				// `weight(1f)` gives this item all of the row width left after the 24 dp number
				// and the remove button.
				ScNavItem(
					nav = nav,
					regionIndex = 20 + idx,
					pageIndex = 0,
					modifier = Modifier.weight(1f),
					onClick = { editingSlot = idx },
				) { chunkyHighlight ->
					Column(modifier = Modifier.padding(0.dp)) {
						androidx.compose.material3.Text(
							slot.label,
							style = MaterialTheme.typography.labelSmall,
							color = MaterialTheme.colorScheme.onSurfaceVariant,
							modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
						)
						androidx.compose.material3.Text(
							slot.binding?.shortLabel() ?: SurfaceConfig.UNBOUND_TOKEN,
							style = if (slot.binding != null) MaterialTheme.typography.bodyMedium
								else MaterialTheme.typography.bodyMedium.copy(
									fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
								),
							fontFamily = if (slot.binding != null) JetBrainsMono else null,
							color = if (slot.binding != null) MaterialTheme.colorScheme.onSurface
								else MaterialTheme.colorScheme.onSurfaceVariant,
							modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
						)
					}
				}
				// Removal copies the list, drops one element and assigns a new list, so the state
				// holder sees a change. Later slots shift down. Removing index 1 from [a, b, c]
				// leaves [a, c], and c moves from region 22 to region 21 on the next composition.
				ScNavItem(
					nav = nav,
					regionIndex = 20 + idx,
					pageIndex = 1,
					onClick = { slots = slots.toMutableList().also { it.removeAt(idx) } },
				) { chunkyHighlight ->
					androidx.compose.material3.Text("−", style = MaterialTheme.typography.titleMedium)
				}
			}
		}
		// Region 999 stays clear of the slot rows, which use 20 + index. Appending with `+` builds
		// a new list that ends in a default `EditMenuSlot`, so the same state holder is
		// reassigned.
		ScNavItem(
			nav = nav,
			regionIndex = 999,
			modifier = Modifier.fillMaxWidth(),
			onClick = { slots = slots + EditMenuSlot() },
		) { chunkyHighlight ->
			androidx.compose.material3.Text(
				"+ Add " + (if (mode == AnalogMode.BUTTON_PAD) "button" else "slot"),
				style = MaterialTheme.typography.labelLarge,
				color = MaterialTheme.colorScheme.primary,
				modifier = Modifier.padding(12.dp),
			)
		}
	}
	Spacer(Modifier.height(8.dp))
	// The click section is always shown. Only its heading changes, reading "Stick click" for
	// sticks and "Pad click" for pads.
	val clickLabel = if (surface.isStick) "Stick click" else "Pad click"
	androidx.compose.material3.Text(
		clickLabel,
		style = MaterialTheme.typography.labelMedium,
		color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
		letterSpacing = MaterialTheme.typography.labelMedium.letterSpacing * 1.5f,
	)
	// Region 1000 comes after every other region used here. A click only sets `editingClick` to
	// true, and nothing in this function sets it back to false.
	ScNavItem(
		nav = nav,
		regionIndex = 1000,
		modifier = Modifier.fillMaxWidth(),
		onClick = { editingClick = true },
	) { chunkyHighlight ->
		Column(modifier = Modifier.padding(0.dp)) {
			// Unlike the other binding rows, this one has no label line; the heading above takes
			// its place. The bound and unbound styling matches the other rows.
			androidx.compose.material3.Text(
				clickBind?.shortLabel() ?: SurfaceConfig.UNBOUND_TOKEN,
				style = if (clickBind != null) MaterialTheme.typography.bodyMedium
					else MaterialTheme.typography.bodyMedium.copy(
						fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
					),
				fontFamily = if (clickBind != null) JetBrainsMono else null,
				color = if (clickBind != null) MaterialTheme.colorScheme.onSurface
					else MaterialTheme.colorScheme.onSurfaceVariant,
				modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
			)
		}
	}
}
