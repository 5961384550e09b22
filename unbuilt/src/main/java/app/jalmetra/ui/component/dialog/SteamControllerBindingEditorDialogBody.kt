/*
 * Renders the body of a dialog for editing the action sets of an editable controller profile: a
 * header row, a command strip, and a scrollable list of the active set's actions and menus. The
 * outer composable owns the shared `nav` and `scrollState` and hands them, along with the caller's
 * state holders, to `ScrollBody`. Every change to the profile goes through `updateSet(config,
 * activeSetId)` with a transform of the active set, so edits land in `config` rather than in the
 * `profile` snapshot. Opening a sub-editor only writes the chosen target into one of the
 * `editing*` holders, which the caller owns. Set switching, help and closing are routed through
 * callbacks on the navigation column.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

import app.jalmetra.steamcontroller.ScEditableProfile

import kotlin.ranges.coerceAtLeast

/**
 * Lays out the header and scroll area. The `MutableState` parameters belong to the caller and are
 * written here or passed on. `profile`, `rawMenus` and `activeIdx` are passed unchanged to
 * `ScrollBody`, which reads them.
 */
@Composable
private fun SteamControllerBindingEditorDialogBody(
    closeEditor: () -> Unit,
    config: MutableState<ScEditableProfile>,
    activeSetId: MutableState<String?>,
    showHelp: MutableState<Boolean>,
    profile: ScEditableProfile,
    rawMenus: List<Any?>,
    activeIdx: Int,
    editing: MutableState<ScButtonMenu?>,
    editingSurface: MutableState<ScSurfaceEditor?>,
    renamingMenu: MutableState<ScButtonMenu?>,
    editingTrigger: MutableState<ScTriggerSel?>,
    editingGyro: MutableState<ScGyroSel?>,
    editingHaptics: MutableState<ScHapticsSel?>,
) {
    // One scroll state is shared by the scrollbar and by `ScrollBody`, whose edge callbacks call
    // `forceLeft`/`forceRight` on it. Both therefore act on the same position.
    val scrollState = rememberScrollState()
    // Remembered with no keys, so the same navigation state lives for as long as this composable
    // stays in the composition. That one instance goes to the column, the command flow and the
    // scroll body, so they share focus and open views.
    val nav = remember { ScNavState() }

    // Steps through the sets with wrap-around in either direction; with zero or one set there is
    // nothing to switch to.
    fun cycleSet(dir: Int) {
        val sets = config.value.sets; if (sets.size <= 1) return
        // An active id that matches no set gives -1 from indexOfFirst, so cycling starts from the
        // first set.
        val cur = sets.indexOfFirst { it.id == activeSetId.value }.coerceAtLeast(0)
        val n = sets.size
        // Adding n before the second modulo keeps a negative step in range: with n = 3, cur = 0
        // and dir = -1, (-1 % 3 + 3) % 3 = 2, the last set.
        activeSetId.value = sets[((cur + dir) % n + n) % n].id
    }
    // Exiting past the boundary closes the whole editor and closing help hides the help; the help
    // key toggles the help state.
    ScNavDialogColumn(
        nav,
        onExitBoundary = closeEditor,
        modifier = Modifier.padding(16.dp),
        onCycleSet = { cycleSet(it) },
        onOpenHelp = { showHelp.value = !showHelp.value },
        onCloseHelp = { showHelp.value = false },
    ) {
        // Header row: back arrow, title, two glyphs with a "switch set" hint, and a help button
        // pushed to the far end.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Uses the same `closeEditor` as `onExitBoundary`, so tapping the arrow and navigating
            // past the boundary both close the editor.
            ScBackArrow(closeEditor)
            Text(
                "Action sets",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            ScButtonGlyph(524288, size = 22.dp)
            ScButtonGlyph(512, size = 22.dp)
            Text(
                "switch set",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Pushes the help button to the far end of the header row.
            Spacer(Modifier.weight(1f))
            // Tapping this button always shows help. The help key wired into the column toggles it
            // instead.
            TextButton(onClick = { showHelp.value = true }) { Text("?") }
        }
        CmdFlow {
            // Receives the mutable `config` and `activeSetId` holders themselves, not copies of
            // their values. It sits outside the scroll area, so it stays visible while the list
            // scrolls.
            ScCommandFlow(nav, config, activeSetId)
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
        // fill = false lets the scroll area take the leftover height but shrink to its content, so
        // the bottom spacer stays right under it.
        ScScrollbar(scrollState, Modifier.weight(1f, fill = false)) {
            // Receives the same `scrollState` and `nav` that the scrollbar and column use. The
            // remaining arguments are forwarded as received.
            ScrollBody(
                scrollState, nav,
                profile, rawMenus, activeIdx, config, activeSetId,
                editing, editingSurface, renamingMenu,
                editingTrigger, editingGyro, editingHaptics,
            )
        }
        // Fixed gap kept under the scroll area at the bottom of the column.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Emits the scroll area's content in a fixed order: title, intro text, action summary with reset,
 * and the choose-actions panel. Then, only when the typed menu list is non-empty, it adds button
 * menus, a trigger section and a pad section. Profile edits go through `updateSet`, and sub-editor
 * targets are written to the `editing*` holders. `scrollState` is used here only through the
 * `forceLeft`/`forceRight` edge callbacks.
 */
@Composable
private fun ScrollBody(
    scrollState: ScrollState,
    nav: ScNavState,
    profile: ScEditableProfile,
    rawMenus: List<Any?>,
    activeIdx: Int,
    config: MutableState<ScEditableProfile>,
    activeSetId: MutableState<String?>,
    editing: MutableState<ScButtonMenu?>,
    editingSurface: MutableState<ScSurfaceEditor?>,
    renamingMenu: MutableState<ScButtonMenu?>,
    editingTrigger: MutableState<ScTriggerSel?>,
    editingGyro: MutableState<ScGyroSel?>,
    editingHaptics: MutableState<ScHapticsSel?>,
) {
                Text(
                    "Choose Actions",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Static guidance text; it has no effect on behaviour.
                Text(
                    "Pick which buttons and pad/trigger actions you use in this set. " +
                        "Only chosen actions appear below — fewer actions means more space " +
                        "per action. Changes apply to the editor only until you reset.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Reset replaces only the active set's menus with its defaults; with no matching
                // active set it does nothing.
                ScActionSummary(
                    chosen = countChosenActions(rawMenus),
                    jumpPressed = nav.savePressed,
                    onReset = {
                        val s = config.value
                        val set = s.sets.firstOrNull { it.id == activeSetId.value }
                            ?: return@ScActionSummary
                        updateSet(config, activeSetId) { it.copy(menus = defaultMenus(set)) }
                    },
                )
                // Lets the user assign each action to one menu of the active set. A negative
                // `onEdge` direction forces the scroll left, and any other value, zero included,
                // forces it right. For example, dir = -1 gives `forceLeft`, while dir = 0 or 1
                // gives `forceRight`.
                ScChooseActionsPanel(
                    menus = rawMenus,
                    activeIdx = activeIdx,
                    focusMenu = nav.focusMenu,
                    firstActionRequester = nav.firstActionFocus,
                    onSwitch = nav::switchMenu,
                    width = nav.chooseWidth,
                    onEdge = { dir -> if (dir < 0) scrollState.forceLeft() else scrollState.forceRight() },
                    onActionEdge = scrollState::forceRight,
                    onPadEdge = scrollState::forceLeft,
                    onToggleAction = { currentId, actionId, curMode ->
                        val s = config.value
                        val set = s.sets.firstOrNull { it.id == activeSetId.value }
                        if (set != null) {
                            // An action lives in at most one menu of the set: it is added to the
                            // chosen menu and removed from every other one. The sorted set keeps
                            // the chosen menu's ids in a stable order without duplicates.
                            val updated = set.menus.map { m ->
                                if (m.id == currentId) {
                                    // Example: with menus A holding {a, c} and B holding {b},
                                    // toggling b into A makes A {a, b, c}. B then loses b and is
                                    // left empty.
                                    m.copy(
                                        actionIds = (m.actionIds.toSet() + actionId)
                                            .sorted().toSet(),
                                    )
                                } else {
                                    // Menus that never held the action keep the same ids after the
                                    // subtraction.
                                    m.copy(actionIds = m.actionIds - actionId)
                                }
                            }
                            // When no set matches `activeSetId`, the whole toggle is skipped,
                            // including the mode update below.
                            updateSet(config, activeSetId) { it.copy(menus = updated) }
                            // This second update runs after the menu change and sees its result.
                            // An action that already has a mode gets curMode; one without a mode
                            // gets a new entry.
                            if (curMode != null) {
                                // With a null `curMode` the action's mode entries are left exactly
                                // as they were.
                                updateSet(config, activeSetId) { s ->
                                    if (s.actionModes.any { it.guideId == actionId }) {
                                        // Every entry whose `guideId` matches takes the picked
                                        // mode; all other entries keep theirs.
                                        val modes = s.actionModes.map {
                                            if (it.guideId == actionId) it.copy(mode = curMode) else it
                                        }
                                        s.copy(actionModes = modes)
                                    } else {
                                        // The control is looked up by guide id among the controls
                                        // returned by `allControls(80)`, and the first match wins.
                                        val ac = allControls(80)
                                            .firstOrNull { it.guideId == actionId }
                                        if (ac != null) {
                                            // ANALOG_AND_DIGITAL is stored as picked; any other
                                            // mode goes through defaultModeFor for that control.
                                            val mode = if (curMode ==
                                                TriggerMode.ANALOG_AND_DIGITAL
                                                ) TriggerMode.ANALOG_AND_DIGITAL
                                                else defaultModeFor(ac, curMode)
                                            // Appends one new mode entry for the action, leaving
                                            // the existing entries in their order.
                                            s.copy(
                                                actionModes = s.actionModes +
                                                    ScActionMode(actionId, mode),
                                            )
                                        } else {
                                            // An id unknown to allControls gets no mode entry and
                                            // the set is left unchanged.
                                            s
                                        }
                                    }
                                }
                            }
                        }
                    },
                )

                // The typed menus come from `scMenus(rawMenus)`, while the choose panel above was
                // given the raw list. The early return below still leaves the title, summary and
                // chooser on screen.
                val menus = scMenus(rawMenus)
                // With no menus, none of the button, trigger or pad sections below are drawn.
                if (menus.isEmpty()) return

                // Trigger menus and the two fixed pad ids are drawn in their own sections, not
                // here.
                for (m in menus.filter {
                    // For example, a menu with id "left_pad" is skipped here even when it is not a
                    // trigger menu. A "padset_left" menu passes this filter.
                    !it.isTriggerMenu && it.id != "left_pad" && it.id != "right_pad"
                }) {
                    // An empty menu is hidden unless it is a pad set and the profile has at least
                    // one pad.
                    val hasContent = m.entries.isNotEmpty() || (m.kind == ScMenuKind.PAD_SET && (profile.leftPad != null || profile.rightPad != null))
                    if (!hasContent) continue
                    // Keyed by menu id so each menu keeps its own bounds map across recomposition
                    // and a different menu starts with an empty one.
                    val bounds = remember(m.id) {
                        mutableStateMapOf<String, MutableState<Rect?>>()
                    }
                    // Each button menu becomes one focusable list. Trigger and haptics callbacks
                    // do nothing here, and both gyro callbacks go to `nav.openGyro` with this
                    // menu's id rather than to the gyro editor holder. Renaming puts the menu into
                    // `renamingMenu`.
                    ScConnectedList(
                        focusable = ScButtonMenuFocusable(
                            menuId = m.id,
                            label = m.name,
                            entries = m.entries,
                            ids = m.entries.map {
                                // Every entry must be an ActionRef or a SubmenuRef; any other
                                // entry type fails the cast.
                                if (it is ScMenuEntry.ActionRef) {
                                    // `ids` follows `entries` one for one. An action contributes
                                    // its surface id and a submenu contributes its own id.
                                    it.surfaceId
                                } else {
                                    (it as ScMenuEntry.SubmenuRef).id
                                }
                            },
                            bounds = bounds,
                            currentActiveId = currentActiveId(nav),
                            firstFocusRequester = nav.firstActionFocus,
                            onOpenMenu = { nav.openMenu(it, m.id) },
                            onOpenSurface = { nav.openSurface(m.id, it) },
                            onOpenTrigger = { },
                            onOpenGyro = { nav.openGyro(m.id) },
                            onOpenHaptics = { },
                            onActionEdge = scrollState::forceRight,
                            onPadEdge = scrollState::forceLeft,
                            onSetActionMode = { actionId, mode ->
                                updateSet(config, activeSetId) { s ->
                                    val modes = if (s.actionModes.any {
                                        // The mode is set in two steps. First, an entry is added
                                        // if the action has none and its control is known. Then
                                        // every matching entry is overwritten with the picked
                                        // mode.
                                        it.guideId == actionId
                                    }
                                    ) {
                                        s.actionModes
                                    } else {
                                        // A newly added entry starts as `defaultModeFor(ac,
                                        // mode)`, but the map below then replaces it with `mode`.
                                        // So after this callback the action always holds the mode
                                        // that was picked.
                                        val ac = allControls(80)
                                            .firstOrNull { it.guideId == actionId }
                                        if (ac != null) {
                                            s.actionModes + ScActionMode(
                                                actionId,
                                                defaultModeFor(ac, mode),
                                            )
                                        } else {
                                            // For an unknown control no entry exists, so the map
                                            // below changes nothing.
                                            s.actionModes
                                        }
                                    }
                                    // The mode list is rebuilt for every call, even when no entry
                                    // matches the action.
                                    s.copy(
                                        actionModes = modes.map {
                                            if (it.guideId == actionId) {
                                                it.copy(mode = mode)
                                            } else {
                                                it
                                            }
                                        },
                                    )
                                }
                            },
                            openTrigger = {},
                            openGyro = { nav.openGyro(m.id) },
                            openHaptics = {},
                            openCommand = {},
                            onRename = { renamingMenu.value = it },
                            onDeleteMenu = { menuId ->
                                updateSet(config, activeSetId) { setData ->
                                    setData.copy(
                                        menus = setData.menus.filter { it.id != menuId },
                                    )
                                }
                            },
                            onOpenOther = {
                                val v = it.other
                                if (v is ScSurfaceEditor) {
                                    // Only surface editors and button menus open an editor; any
                                    // other target is ignored.
                                    editingSurface.value = v
                                } else {
                                    // Deleting a menu here removes every menu with that id from
                                    // the active set.
                                    if (v is ScButtonMenu) editing.value = v
                                }
                            },
                        ),
                        activeId = currentActiveId(nav),
                    )
                }

                // Trigger button actions, rendered as regular menu rows.
                val triggerMenus = menus.filter { it.isTriggerMenu }
                // The section header appears only when at least one trigger menu exists.
                if (triggerMenus.isNotEmpty()) {
                    // Trigger menus, when present, are grouped under their own section.
                    ScSection("Trigger Actions")
                    for (m in triggerMenus) {
                        // Only `ActionRef` entries contribute ids here, so `ids` can be shorter
                        // than `entries` when a trigger menu also holds submenu references. Rename
                        // and delete are no-ops, so trigger menus cannot be renamed or removed
                        // from this list.
                        ScConnectedList(
                            focusable = ScButtonMenuFocusable(
                                menuId = m.id,
                                label = m.name,
                                entries = m.entries,
                                ids = m.entries.filterIsInstance<ScMenuEntry.ActionRef>()
                                    .map { e -> e.surfaceId },
                                bounds = remember(m.id) {
                                    // An empty, immutable bounds map remembered per menu id,
                                    // unlike the mutable map that button menus get.
                                    emptyMap()
                                },
                                currentActiveId = currentActiveId(nav),
                                firstFocusRequester = nav.firstActionFocus,
                                onOpenMenu = { nav.openMenu(it, m.id) },
                                onOpenSurface = { nav.openSurface(m.id, it) },
                                onOpenTrigger = {
                                    nav.openTrigger(
                                        m.id,
                                        state =
                                            if (it.id == "left") {
                                                // Any id other than "left" is treated as the right
                                                // trigger.
                                                ScTriggerUiState.LeftTrigger
                                            } else {
                                                // For example, an id of "right", or any other string
                                                // that is not exactly "left", opens the right
                                                // trigger.
                                                ScTriggerUiState.RightTrigger
                                            },
                                    )
                                },
                                onOpenGyro = {},
                                onOpenHaptics = {},
                                onActionEdge = scrollState::forceRight,
                                onPadEdge = scrollState::forceLeft,
                                onSetActionMode = { },
                                openTrigger = {
                                    editingTrigger.value = ScTriggerSel(
                                        menuId = m.id,
                                        side = if (it.id == "left") ScSide.LEFT else ScSide.RIGHT,
                                    )
                                },
                                openGyro = {},
                                openHaptics = {},
                                openCommand = { route ->
                                    val side = if (route.state == ScTriggerUiState.LeftTrigger) ScSide.LEFT else ScSide.RIGHT
                                    editingTrigger.value = ScTriggerSel(m.id, showCommandOnly = true, side = side)
                                },
                                onRename = { },
                                onDeleteMenu = { },
                                onOpenOther = { target ->
                                    val v = target.other
                                    if (v is ScSurfaceEditor) {
                                        // Sets only `editingSurface`; any `editing` value set
                                        // earlier is left as it was.
                                        editingSurface.value = v
                                    } else if (v is ScButtonMenu) {
                                        // Targets that are neither a surface editor nor a button
                                        // menu change no state.
                                        editing.value = v
                                    }
                                },
                            ),
                            activeId = currentActiveId(nav),
                        )
                    }
                }

                // Pad-set menus are keyed by menu id, so each side finds its own menu by id.
                val padSetMenus = menus.filter {
                    // If two pad-set menus share an id, `associateBy` keeps the last one in list
                    // order.
                    it.kind == ScMenuKind.PAD_SET && it.id != "left_pad" && it.id != "right_pad"
                }.associateBy { it.id }

                // Pad actions are hidden while a gyro-only, haptics or command view is open.
                if (nav.gyroOnlyId == null && nav.haptics == null && nav.command == null) {
                    // Shown whenever those three views are closed, even if the profile has no pads
                    // and the section is otherwise empty.
                    ScSection("Pad Actions")
                    // The left side is always drawn before the right.
                    for (side in listOf(ScSide.LEFT, ScSide.RIGHT)) {
                        // Whether a pad exists is read from the `profile` snapshot, not from
                        // `config`.
                        val pad = if (side == ScSide.LEFT) profile.leftPad else profile.rightPad
                        // A side the profile has no pad for gets neither a list nor an Assign
                        // button.
                        if (pad == null) continue
                        // The key is built from the side's enum name in lowercase: LEFT gives
                        // "padset_left" and RIGHT gives "padset_right". This is the same id the
                        // Assign button below creates, so a menu made there is the one found here.
                        val sm = padSetMenus["padset_${side.name.lowercase()}"]
                        if (sm != null) {
                            // Unlike the button menus above, both gyro callbacks receive the id
                            // passed in by the list. The gyro editor is opened with that id plus
                            // this pad-set menu's id. Deleting is supported here, while renaming
                            // is not.
                            ScConnectedList(
                                focusable = ScButtonMenuFocusable(
                                    menuId = sm.id,
                                    label = sm.name,
                                    entries = sm.entries,
                                    ids = sm.entries.filterIsInstance<ScMenuEntry.ActionRef>()
                                        .map { e -> e.surfaceId },
                                    bounds = remember(sm.id) {
                                        // Empty bounds remembered per pad-set id, the same as for
                                        // trigger menus.
                                        emptyMap()
                                    },
                                    currentActiveId = currentActiveId(nav),
                                    firstFocusRequester = nav.firstActionFocus,
                                    onOpenMenu = { nav.openMenu(it, sm.id) },
                                    onOpenSurface = { nav.openSurface(sm.id, it) },
                                    onOpenTrigger = {},
                                    onOpenGyro = { id2 -> nav.openGyro(id2) },
                                    onOpenHaptics = { },
                                    onActionEdge = scrollState::forceRight,
                                    onPadEdge = scrollState::forceLeft,
                                    onSetActionMode = { },
                                    openTrigger = {},
                                    openGyro = { id2 ->
                                        editingGyro.value = ScGyroSel(
                                            id = id2,
                                            menuId = sm.id,
                                        )
                                    },
                                    openHaptics = { },
                                    openCommand = {},
                                    onRename = { },
                                    onDeleteMenu = { menuId ->
                                        updateSet(config, activeSetId) { setData ->
                                            setData.copy(
                                                menus = setData.menus.filter { it.id != menuId },
                                            )
                                        }
                                    },
                                    onOpenOther = {
                                        val v = it.other
                                        when (v) {
                                            is ScSurfaceEditor -> editingSurface.value = v
                                            is ScButtonMenu -> editing.value = v
                                        }
                                    },
                                ),
                                activeId = currentActiveId(nav),
                            )
                        } else {
                            // With no pad-set menu found for this side, offer to create one.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // Shows the enum name unchanged, for example "LEFT pad".
                                Text(
                                    "${side.name} pad",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                                // Pushes the Assign button to the end of the row.
                                Spacer(Modifier.weight(1f))
                                // Appends an empty PAD_SET menu with id "padset_left" or
                                // "padset_right" to the active set. The fully qualified name picks
                                // the steamcontroller type over the ScButtonMenu name that
                                // resolves in this package.
                                OutlinedButton(onClick = {
                                    updateSet(
                                        config,
                                        activeSetId,
                                    ) { setData ->
                                        setData.copy(
                                            menus = setData.menus +
                                                app.jalmetra
                                                    .steamcontroller
                                                    .ScButtonMenu(
                                                        id = "padset_${side.name.lowercase()}",
                                                        name = if (side ==
                                                            ScSide.LEFT
                                                        ) {
                                                            "Left Pad"
                                                        } else {
                                                            "Right Pad"
                                                        },
                                                        bindings = emptyMap(),
                                                        kind = ScMenuKind.PAD_SET,
                                                    ),
                                        )
                                    }
                                }) { Text("Assign") }
                            }
                        }
                    }
                }
}
