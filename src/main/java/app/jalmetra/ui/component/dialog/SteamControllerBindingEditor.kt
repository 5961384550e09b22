package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.EditGyro
import app.jalmetra.steamcontroller.EditHaptics
import app.jalmetra.steamcontroller.EditTrigger
import app.jalmetra.steamcontroller.GyroAccel
import app.jalmetra.steamcontroller.GyroActivation
import app.jalmetra.steamcontroller.GyroGate
import app.jalmetra.steamcontroller.MenuDescriptor
import app.jalmetra.steamcontroller.MenuLabelOverride
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScEditableSet
import app.jalmetra.steamcontroller.ScMenuLocation
import app.jalmetra.steamcontroller.ScProfile
import app.jalmetra.steamcontroller.ScSource
import app.jalmetra.steamcontroller.TriggerAxis
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen
import com.caltania.xserver.XKeycode

/** The two triggers, each with its click source and its place in a profile. */
internal enum class TriggerSide(val label: String, val clickSource: ScSource) {
    LEFT("Left Trigger", ScSource.LEFT_TRIGGER_CLICK),
    RIGHT("Right Trigger", ScSource.RIGHT_TRIGGER_CLICK);

    fun get(p: ScEditableProfile): EditTrigger? = if (this == LEFT) p.leftTrigger else p.rightTrigger

    fun set(p: ScEditableProfile, t: EditTrigger): ScEditableProfile = if (this == LEFT) p.copy(leftTrigger = t) else p.copy(rightTrigger = t)
}

/** This profile with [click] bound to [source]; no click leaves the source as it is. */
private fun ScEditableProfile.withClick(source: ScSource, click: EditBinding?) =
    if (click != null) copy(buttons = buttons + (source.name to click)) else this

private val MODIFIERS = listOf("CTRL" to "Ctrl", "SHIFT" to "Shift", "ALT" to "Alt")

/** Modifier chips on nav row [nextRow]; each toggles its name in or out. */
@Composable
internal fun ModifierRow(selected: Set<String>, nav: ScNavState, nextRow: Int, onToggle: (String) -> Unit) {
    CmdFlow {
        MODIFIERS.forEachIndexed { i, (name, label) ->
            ScNavItem(nav, nextRow, i, onClick = { onToggle(name) }) { ScChip(label, name in selected, onClick = { onToggle(name) }) }
        }
    }
}

/** Key chips, one nav row per key row from [nextRow]; picking reports the key's name. */
@Composable
internal fun KeyGrid(rows: List<List<XKeycode>>, selected: String?, nav: ScNavState, nextRow: Int, onPick: (String) -> Unit) {
    Column {
        rows.forEachIndexed { r, keys ->
            CmdFlow {
                keys.forEachIndexed { c, k ->
                    ScNavItem(nav, nextRow + r, c, onClick = { onPick(k.name) }) { ScChip(keyLabel(k), selected == k.name, onClick = { onPick(k.name) }) }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/** A row naming [label] and the chosen option, dropping down the [options] to pick from. */
@Composable
internal fun <T> LabeledDropdown(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    nav: ScNavState,
    regionIndex: Int,
    onSelect: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        ScNavItem(nav, regionIndex, modifier = Modifier.fillMaxWidth(), onClick = { open = true }) {
            ScNavPrimaryRow(label, options.firstOrNull { it.first == selected }?.second.orEmpty(), onClick = { open = true })
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (value, lbl) ->
                DropdownMenuItem(
                    text = { Text(lbl, fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        onSelect(value)
                        open = false
                    },
                )
            }
        }
    }
}

/** A trigger's page: its analog output and its soft-pull, deep-pull and bottom-click commands. */
@Composable
internal fun TriggerDialog(
    side: TriggerSide,
    trigger: EditTrigger?,
    click: EditBinding?,
    actionSets: List<EditActionSet>,
    onDismiss: () -> Unit,
    onApply: (EditTrigger, EditBinding?) -> Unit,
) {
    val nav = remember { ScNavState() }
    val axis = remember { mutableStateOf(trigger?.axis ?: if (side == TriggerSide.LEFT) TriggerAxis.GAMEPAD_L2 else TriggerAxis.GAMEPAD_R2) }
    val softCmd = remember { mutableStateOf(trigger?.softPull) }
    val fullCmd = remember { mutableStateOf(trigger?.deepPull) }
    val clickBind = remember { mutableStateOf(click) }
    val picking = remember { mutableStateOf<MutableState<EditBinding?>?>(null) }
    ScPageDialog(side.label, onDismiss, onApply = { onApply(EditTrigger(axis.value, softCmd.value, fullCmd.value), clickBind.value) }) {
        LabeledDropdown(
            "Analog output",
            listOf(TriggerAxis.NONE to "None", TriggerAxis.GAMEPAD_L2 to "Gamepad L2", TriggerAxis.GAMEPAD_R2 to "Gamepad R2"),
            axis.value, nav, 0,
        ) { axis.value = it }
        SoftPullRowContent({ picking.value = softCmd }, softCmd)
        DeepPullRowContent({ picking.value = fullCmd }, fullCmd)
        ClickBindRowContent({ picking.value = clickBind }, clickBind)
    }
    picking.value?.let { target ->
        BindingPickerDialog(side.label, target.value ?: EditBinding(), actionSets, onDismiss = { picking.value = null }, onApply = {
            target.value = it
            picking.value = null
        })
    }
}

/** The action set's gyro: what it drives, when it is on, and how it responds. */
@Composable
internal fun ScGyroDialog(gyro: EditGyro, onDismiss: () -> Unit, onApply: (EditGyro) -> Unit) {
    val nav = remember { ScNavState() }
    var local by remember { mutableStateOf(gyro) }
    fun <E : Enum<E>> named(values: List<E>) = values.map { it to it.name.lowercase().replace('_', ' ').replaceFirstChar { c -> c.uppercase() } }
    ScPageDialog("Gyro", onDismiss, onApply = { onApply(local) }) {
        LabeledDropdown("Output", listOf(AnalogMode.NONE to "Off", AnalogMode.MOUSE to "Mouse", AnalogMode.JOYSTICK to "Joystick"), local.mode, nav, 0) { local = local.copy(mode = it) }
        LabeledDropdown("Active while", named(GyroGate.entries), local.gate, nav, 1) { local = local.copy(gate = it) }
        LabeledDropdown("Button action", named(GyroActivation.entries), local.activation, nav, 2) { local = local.copy(activation = it) }
        LabeledDropdown("Acceleration", named(GyroAccel.entries), local.accel, nav, 3) { local = local.copy(accel = it) }
        AnalogSlider("Sensitivity", local.sensitivity, 10, 400, "%", nav, 4) { local = local.copy(sensitivity = it) }
        AnalogToggle("Invert Y", local.invertY, nav, 5) { local = local.copy(invertY = it) }
    }
}

/** Haptics page: master toggle, per-pad toggles and the detent spacing slider with its hint. */
@Composable
internal fun HapticsDialog(haptics: EditHaptics, onDismiss: () -> Unit, onApply: (EditHaptics) -> Unit) {
    val nav = remember { ScNavState() }
    val enabled = remember { mutableStateOf(haptics.enabled) }
    val left = remember { mutableStateOf(haptics.left) }
    val right = remember { mutableStateOf(haptics.right) }
    val detent = remember { mutableIntStateOf(haptics.detent) }
    ScPageDialog("Haptics", onDismiss, onApply = { onApply(EditHaptics(enabled.value, left.value, right.value, detent.intValue)) }) {
        AnalogToggle("Haptics enabled", enabled.value, nav, 0) { enabled.value = it }
        // Turning haptics off hides the pad settings; their values are kept for when it is on again.
        if (enabled.value) {
            AnalogToggle("Left pad", left.value, nav, 1) { left.value = it }
            AnalogToggle("Right pad", right.value, nav, 2) { right.value = it }
            Spacer(Modifier.height(8.dp))
            AnalogSlider("Detent spacing", detent.intValue, 2000, 12000, "", nav, 3) { detent.intValue = it }
            Text(
                "Detent spacing = pad travel between slide \"tick\" pulses; smaller = more frequent ticks.",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Renames the slots of one menu; Apply hands the labels on in slot order. */
@Composable
internal fun MenuRenameDialog(menu: MenuDescriptor, onDismiss: () -> Unit, onApply: (List<String>) -> Unit) {
    var labels by remember { mutableStateOf(menu.labels) }
    ScPageDialog("Rename menu: ${menu.location.label}", onDismiss, onApply = { onApply(labels) }) {
        labels.forEachIndexed { i, label ->
            NoExtractOutlinedTextField(
                value = label,
                onValueChange = { v -> labels = labels.mapIndexed { j, l -> if (j == i) v else l } },
                label = { Text("Slot ${i + 1}") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * The controller binding editor for the game whose configs [storeKey] names: action sets (add,
 * rename, make default, mark as layer, delete, switch), then every button, stick, pad, trigger,
 * the gyro and haptics of the chosen set, each opening its own page. Every change is saved to the
 * game's active config at once, so the editor shows it again when reopened.
 */
@Composable
fun SteamControllerBindingEditorDialog(storeKey: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val configState = remember(storeKey) { mutableStateOf(ScConfigStore.load(context, storeKey)) }
    val saved = remember(storeKey) { mutableStateOf(configState.value) }
    var labels by remember(storeKey) { mutableStateOf(ScConfigStore.labels(context, storeKey)) }
    val activeSetIdState = remember(storeKey) { mutableStateOf(configState.value.defaultSetId) }
    val editing = remember { mutableStateOf<ScSource?>(null) }
    val editingSurface = remember { mutableStateOf<AnalogSurface?>(null) }
    val renamingMenu = remember { mutableStateOf<Pair<String, ScMenuLocation>?>(null) }
    val editingTrigger = remember { mutableStateOf<TriggerSide?>(null) }
    val editingGyro = remember { mutableStateOf(false) }
    val editingHaptics = remember { mutableStateOf(false) }
    val editingName = remember { mutableStateOf(false) }
    val nav = remember { ScNavState() }
    val scrollState = rememberScrollState()

    val config = configState.value
    LaunchedEffect(config) {
        if (config != saved.value) {
            ScConfigStore.save(context, storeKey, config)
            saved.value = config
        }
    }
    // A deleted or unknown active set falls back to the first set.
    val activeIdx = config.sets.indexOfFirst { it.id == activeSetIdState.value }.coerceAtLeast(0)
    if (config.sets[activeIdx].id != activeSetIdState.value) activeSetIdState.value = config.sets[activeIdx].id
    val profile = config.sets[activeIdx].profile
    val actionSets = config.sets.map { EditActionSet(it.id, it.name, it.isLayer) }
    val rawMenus = remember(config, labels) { MenuDescriptor.of(config.toScConfig(), labels) }

    fun updateProfile(change: (ScEditableProfile) -> ScEditableProfile) {
        val c = configState.value
        val i = c.sets.indexOfFirst { it.id == activeSetIdState.value }.coerceAtLeast(0)
        configState.value = c.copy(sets = c.sets.toMutableList().also { it[i] = it[i].copy(profile = change(it[i].profile)) })
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("Controller bindings") },
                    navigationIcon = {
                        RingIconButton(onClick = onDismiss, modifier = Modifier.focusOnOpen()) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
                        }
                    },
                )
            },
        ) { padding ->
            Column(Modifier.padding(padding).padding(horizontal = 16.dp).fillMaxSize()) {
                ScSectionHeader("Action sets")
                CmdFlow {
                    config.sets.forEachIndexed { row, s ->
                        val select = { activeSetIdState.value = s.id }
                        // The star marks the config's default set.
                        val label = s.name.ifBlank { "Set ${row + 1}" } + if (s.id == config.defaultSetId) "  ★" else ""
                        ScNavItem(nav, 0, row, onClick = select) { ScChip(label, s.id == activeSetIdState.value, onClick = select) }
                    }
                    val addSet = {
                        // The id is taken before the copy so the new set and the active id agree.
                        val c = configState.value
                        val id = c.nextSetId()
                        configState.value = c.copy(sets = c.sets + ScEditableSet(id = id, name = "Set ${c.sets.size + 1}"))
                        activeSetIdState.value = id
                    }
                    ScNavItem(nav, 0, config.sets.size, onClick = addSet) { ScChip("+ Add", false, onClick = addSet) }
                }
                BindingSetNameField(activeIdx, configState, editingName)
                Box(Modifier.weight(1f).dialogScrollKeys(scrollState)) {
                    SteamControllerBindingEditorScrollContent(
                        scrollState, nav, profile, rawMenus, activeIdx, configState, activeSetIdState,
                        editing, editingSurface, renamingMenu, editingTrigger, editingGyro, editingHaptics,
                    )
                }
            }
        }
    }

    editing.value?.let { source ->
        val current = profile.buttons[source.name]?.takeIf { it.kind != OutputKind.INHERIT }
            ?: EditBinding(inheritDesc = ScProfile.default().buttons[source]?.let { EditBinding.from(it).shortLabel() } ?: "unbound")
        BindingPickerDialog(source.label, current, actionSets, onDismiss = { editing.value = null }, onApply = { b ->
            updateProfile { it.copy(buttons = it.buttons + (source.name to b)) }
            editing.value = null
        })
    }
    editingSurface.value?.let { surface ->
        AnalogPickerDialog(surface, surface.get(profile), profile.buttons[surface.clickSource.name], actionSets,
            onDismiss = { editingSurface.value = null },
            onApply = { analog, click ->
                updateProfile { surface.set(it, analog).withClick(surface.clickSource, click) }
                editingSurface.value = null
            },
        )
    }
    editingTrigger.value?.let { side ->
        TriggerDialog(side, side.get(profile), profile.buttons[side.clickSource.name], actionSets,
            onDismiss = { editingTrigger.value = null },
            onApply = { trigger, click ->
                updateProfile { side.set(it, trigger).withClick(side.clickSource, click) }
                editingTrigger.value = null
            },
        )
    }
    if (editingGyro.value) {
        ScGyroDialog(profile.gyro, onDismiss = { editingGyro.value = false }, onApply = { g ->
            updateProfile { it.copy(gyro = g) }
            editingGyro.value = false
        })
    }
    if (editingHaptics.value) {
        HapticsDialog(profile.haptics, onDismiss = { editingHaptics.value = false }, onApply = { h ->
            updateProfile { it.copy(haptics = h) }
            editingHaptics.value = false
        })
    }
    renamingMenu.value?.let { (setId, location) ->
        val menu = rawMenus.firstOrNull { it.setId == setId && it.location == location }
        if (menu == null) {
            renamingMenu.value = null
        } else {
            MenuRenameDialog(menu, onDismiss = { renamingMenu.value = null }, onApply = { names ->
                labels = labels.filterNot { it.setId == setId && it.location == location.name } +
                    names.mapIndexed { i, n -> MenuLabelOverride(setId, location.name, i, n) }
                // Labels belong to a stored config, so the config is saved first.
                ScConfigStore.save(context, storeKey, configState.value)
                ScConfigStore.saveLabels(context, storeKey, labels)
                renamingMenu.value = null
            })
        }
    }
}
