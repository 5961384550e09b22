/*
 * Renders the scrollable body of a Steam Controller binding editor as a column of rows, each
 * registered on the `nav` grid by `ScNavItem` at a (row, column) position. Row 1 holds controls
 * for the active set, and they rewrite `config` directly. The following rows list button sources,
 * sticks and pads, triggers, gyro and haptics. Clicking one of those rows only stores what was
 * picked in the matching editing state, for other code to act on. A running row counter assigns
 * grid rows in display order, and every edit goes through the `MutableState` handles passed in.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.steamcontroller.MenuDescriptor
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScMenuLocation
import app.jalmetra.steamcontroller.ScSource

/**
 * `activeIdx` must be a valid index into `config.sets`, since row 1 reads `config.sets[activeIdx]`
 * without a bounds check.
 */
@Composable
internal fun BoxScope.SteamControllerBindingEditorScrollContent(
    scrollState: ScrollState,
    nav: ScNavState,
    profile: ScEditableProfile,
    rawMenus: List<MenuDescriptor>,
    activeIdx: Int,
    configState: MutableState<ScEditableConfig>,
    activeSetIdState: MutableState<String>,
    editingState: MutableState<ScSource?>,
    editingSurfaceState: MutableState<AnalogSurface?>,
    renamingMenuState: MutableState<Pair<String, ScMenuLocation>?>,
    editingTriggerState: MutableState<TriggerSide?>,
    editingGyroState: MutableState<Boolean>,
    editingHapticsState: MutableState<Boolean>,
) {
    // Delegating with `by` makes each assignment below write straight into the caller-owned state,
    // so the caller sees the change and recomposes.
    var config by configState
    var activeSetId by activeSetIdState
    var editing by editingState
    var editingSurface by editingSurfaceState
    var renamingMenu by renamingMenuState
    var editingTrigger by editingTriggerState
    var editingGyro by editingGyroState
    var editingHaptics by editingHapticsState

    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .fillMaxWidth()
            .padding(end = 16.dp),
    ) {
        // Nav row 1 holds the set controls; per-binding rows start at 2.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Set to true on click; within this function it only picks the up or down arrow glyph
            // shown after the set name.
            var showSetMenu by remember { mutableStateOf(false) }
            ScNavItem(
                nav,
                1,
                0,
                Modifier.weight(1f),
                onClick = { showSetMenu = true },
            ) {
                // A blank name falls back to a 1-based label, so index 0 reads "Set 1".
                val set = config.sets[activeIdx]
                Text(
                    text = set.name.ifBlank { "Set ${activeIdx + 1}" } +
                        if (showSetMenu) " \u25B4" else " \u25BE",
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(8.dp))

            // Read once per composition; `toggleLayer` writes the negation of this value, so each
            // click flips the flag.
            val isLayer = config.sets[activeIdx].isLayer
            // Builds a new list and config copy instead of mutating in place, so assigning
            // `config` produces a new value that the state can observe.
            val toggleLayer = {
                val sets = config.sets.toMutableList()
                sets[activeIdx] = sets[activeIdx].copy(isLayer = !isLayer)
                config = config.copy(sets = sets)
            }
            val makeDefault = {
                config = config.copy(defaultSetId = activeSetId)
            }
            // For example, with sets [A, B, C], B active and B the default, the result is sets [A,
            // C] with A as both default and active; if C had been the default, C would stay the
            // default.
            val deleteSet = {
                // The last remaining set can't be removed.
                if (config.sets.size > 1) {
                    val removedId = config.sets[activeIdx].id
                    val remaining = config.sets.filterIndexed { i, _ -> i != activeIdx }
                    val newDefault = if (config.defaultSetId == removedId) {
                        remaining.first().id
                    } else {
                        config.defaultSetId
                    }
                    config = config.copy(remaining, newDefault)
                    // The active set always moves to the first remaining set, whichever set was
                    // removed.
                    activeSetId = remaining.first().id
                }
            }
            val isDefault = config.defaultSetId == activeSetId

            ScNavItem(nav, 1, 1, onClick = toggleLayer) {
                ScNavSecondaryRow(
                    label = if (isLayer) "Layer" else "Base set",
                    onClick = toggleLayer,
                )
            }
            ScNavItem(nav, 1, 2, onClick = makeDefault) {
                ScNavSecondaryRow(
                    label = if (isDefault) "Default" else "Make default",
                    onClick = makeDefault,
                )
            }
            // `ScNavItem` always receives `deleteSet`, but the size check inside `deleteSet` still
            // makes it a no-op when only one set is left.
            ScNavItem(nav, 1, 3, onClick = deleteSet) {
                ScNavSecondaryRow(
                    label = "Delete",
                    onClick = if (config.sets.size > 1) deleteSet else null,
                )
            }
        }

        // Click sources owned by sticks, pads and triggers are edited from
        // their own rows, so they're left out of the button list.
        val analogClickSources = (
            AnalogSurface.ALL.map { it.clickSource } +
                TriggerSide.entries.map { it.clickSource }
            ).toSet()

        // Grid row for the next item; it goes up by one per listed source, surface and trigger, so
        // with five listed buttons the first stick lands on row 7.
        var row = 2
        var lastGroup = ""
        for (source in ScSource.entries) {
            // Skipping before `row++` keeps the grid free of gaps for the filtered-out click
            // sources.
            if (source in analogClickSources) continue
            // A header is emitted only when the group changes, so sources sharing a group must be
            // adjacent in `ScSource.entries` or their header repeats.
            if (source.group != lastGroup) {
                lastGroup = source.group
                ScSectionHeader(source.group)
            }
            val onClick = { editing = source }
            ScNavItem(
                nav,
                row,
                modifier = Modifier.fillMaxWidth(),
                onClick = onClick,
            ) {
                ScNavPrimaryRow(
                    title = ScActionLabels.humanize(source),
                    subtitle = ScActionLabels.summary(profile, source),
                    onClick = onClick,
                )
            }
            row++
        }

        // Starting from null guarantees a header before the first surface, stick or pad.
        var lastIsStick: Boolean? = null
        for (surface in AnalogSurface.ALL) {
            if (surface.isStick != lastIsStick) {
                lastIsStick = surface.isStick
                ScSectionHeader(if (surface.isStick) "Sticks" else "Pads")
            }
            val onClick = { editingSurface = surface }
            // Only unbound surfaces can carry a menu for the active set.
            val hasMenu = surface.get(profile) == null &&
                rawMenus.any { it.setId == activeSetId && it.location == surface.location }
            ScNavItem(
                nav,
                row,
                0,
                Modifier.fillMaxWidth(),
                onClick = onClick,
            ) {
                ScNavPrimaryRow(
                    title = surface.label,
                    subtitle = surface.get(profile)?.let { ScActionLabels.summary(it) } ?: "(unmapped)",
                    onClick = onClick,
                )
            }
            // The rename item sits at column 1 of the same grid row, so it is reached by moving
            // sideways; `row` still advances only once per surface.
            if (hasMenu) {
                val onRename = { renamingMenu = activeSetId to surface.location }
                ScNavItem(
                    nav,
                    row,
                    1,
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp),
                    onClick = onRename,
                ) {
                    ScNavSecondaryRow(
                        label = "Rename menu",
                        onClick = onRename,
                    )
                }
            }
            row++
        }

        ScSectionHeader("Triggers")
        for (side in TriggerSide.entries) {
            val onClick = { editingTrigger = side }
            ScNavItem(
                nav,
                row,
                modifier = Modifier.fillMaxWidth(),
                onClick = onClick,
            ) {
                ScNavPrimaryRow(
                    title = side.label,
                    subtitle = ScActionLabels.summary(profile, side.clickSource),
                    onClick = onClick,
                )
            }
            row++
        }

        ScSectionHeader("Gyro")
        val onGyroClick = { editingGyro = true }
        ScNavItem(
            nav,
            row,
            modifier = Modifier.fillMaxWidth(),
            onClick = onGyroClick,
        ) {
            ScNavPrimaryRow(
                title = "Gyro",
                subtitle = ScActionLabels.summary(profile.gyro),
                onClick = onGyroClick,
            )
        }
        // Gyro occupies `row` without advancing the counter, so haptics takes the next row; for
        // example, gyro on 20 puts haptics on 21.
        val hapticsRow = row + 1

        ScSectionHeader("Haptics")
        val onHapticsClick = { editingHaptics = true }
        ScNavItem(
            nav,
            hapticsRow,
            modifier = Modifier.fillMaxWidth(),
            onClick = onHapticsClick,
        ) {
            ScNavPrimaryRow(
                title = "Haptics",
                subtitle = ScActionLabels.summary(profile.haptics),
                onClick = onHapticsClick,
            )
        }
    }
}
