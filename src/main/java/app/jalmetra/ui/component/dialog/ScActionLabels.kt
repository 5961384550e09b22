package app.jalmetra.ui.component.dialog

import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditActivator
import app.jalmetra.steamcontroller.EditAnalog
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.EditGyro
import app.jalmetra.steamcontroller.EditHaptics
import app.jalmetra.steamcontroller.EditTrigger
import app.jalmetra.steamcontroller.GyroGate
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScProfile
import app.jalmetra.steamcontroller.ScSource
import app.jalmetra.steamcontroller.TriggerAxis
import com.caltania.xserver.XKeycode

/** Mouse commands of the binding picker: [EditBinding.mouseButton] names and their labels. */
internal val MOUSE_CMDS: Map<String, String> = linkedMapOf(
    "LEFT" to "Left click",
    "RIGHT" to "Right click",
    "MIDDLE" to "Middle click",
    "SCROLL_UP" to "Scroll up",
    "SCROLL_DOWN" to "Scroll down",
)

/** The virtual gamepad's d-pad directions by index. */
internal val DPAD_LABELS = listOf("D-Pad Up", "D-Pad Down", "D-Pad Left", "D-Pad Right")

/** A key's label: its name without KEY_, with the keypad keys as "Num …". */
internal fun keyLabel(k: XKeycode): String {
    val name = k.name.removePrefix("KEY_")
    return when {
        name.startsWith("KP_") -> "Num " + name.removePrefix("KP_").lowercase().replaceFirstChar { it.uppercase() }
        name.length == 1 -> name
        else -> name.lowercase().replaceFirstChar { it.uppercase() }.replace('_', ' ')
    }
}

/** The command a binding sends, without its activator. */
internal fun EditBinding.shortLabel(): String = when (kind) {
    OutputKind.NONE -> "Unbound"
    OutputKind.INHERIT -> if (inheritDesc.isBlank()) "Default" else "Default ($inheritDesc)"
    OutputKind.KEY -> (modifiers.map { it.lowercase().replaceFirstChar { c -> c.uppercase() } } +
        (XKeycode.entries.firstOrNull { it.name == key }?.let(::keyLabel) ?: "?")).joinToString("+")
    OutputKind.GAMEPAD_BUTTON -> ScEditableProfile.GAMEPAD_BUTTONS[gamepadIdx] ?: "Pad button $gamepadIdx"
    OutputKind.GAMEPAD_DPAD -> "Pad " + (DPAD_LABELS.getOrNull(dpadIndex) ?: "D-Pad")
    OutputKind.MOUSE_BUTTON -> MOUSE_CMDS[mouseButton] ?: mouseButton
    OutputKind.SWITCH_ACTION_SET -> "Switch to set ${targetSetId ?: "?"}"
    OutputKind.MOUSE_NUDGE -> "Mouse nudge ($nudgeDx,$nudgeDy)"
    OutputKind.LAYER_OP -> "Layer ${layerId ?: "?"} (${layerOp.lowercase()})"
    OutputKind.SHOW_KEYBOARD -> "Show keyboard"
    OutputKind.OPEN_QUICK_MENU -> "Open quick menu"
}

internal fun uiLabel(a: EditActivator): String = when (a) {
    EditActivator.REGULAR -> "Regular press"
    EditActivator.DOUBLE_PRESS -> "Double press"
    EditActivator.LONG_PRESS -> "Long press"
    EditActivator.TURBO -> "Turbo"
    EditActivator.RELEASE -> "Release press"
}

/** An activator's own timing when none is set: the double-press window, hold time or repeat rate. */
internal fun defaultMs(a: EditActivator): Int = when (a) {
    EditActivator.DOUBLE_PRESS -> 250
    EditActivator.LONG_PRESS -> 500
    EditActivator.TURBO -> 100
    EditActivator.REGULAR, EditActivator.RELEASE -> 0
}

/** The name of an activator's timing, or null when it has none. */
internal fun timingLabel(a: EditActivator): String? = when (a) {
    EditActivator.DOUBLE_PRESS -> "Double-press window"
    EditActivator.LONG_PRESS -> "Hold time"
    EditActivator.TURBO -> "Repeat interval"
    EditActivator.REGULAR, EditActivator.RELEASE -> null
}

/** A binding's command with its activator when it is not a regular press; null is unbound. */
internal fun summarize(binding: EditBinding?): String {
    if (binding == null) return SurfaceConfig.UNBOUND_TOKEN
    val label = binding.shortLabel()
    if (binding.kind == OutputKind.NONE || binding.kind == OutputKind.INHERIT || binding.activator == EditActivator.REGULAR) return label
    val ms = if (binding.activatorMs > 0) binding.activatorMs else defaultMs(binding.activator)
    return "$label · ${uiLabel(binding.activator)}" + if (timingLabel(binding.activator) != null) " ($ms ms)" else ""
}

internal fun summarizeTrigger(trigger: EditTrigger?, clickBinding: EditBinding?): String {
    val parts = mutableListOf<String>()
    when (trigger?.axis) {
        TriggerAxis.GAMEPAD_L2 -> parts += "Pad L2"
        TriggerAxis.GAMEPAD_R2 -> parts += "Pad R2"
        TriggerAxis.NONE -> parts += "No axis"
        null -> parts += "Default"
    }
    trigger?.softPull?.let { parts += "soft: ${it.shortLabel()}" }
    trigger?.deepPull?.let { parts += "deep: ${it.shortLabel()}" }
    clickBinding?.let { parts += "click: ${it.shortLabel()}" }
    return parts.joinToString(", ")
}

internal fun summarizeGyro(gyro: EditGyro): String =
    if (gyro.mode == AnalogMode.NONE) {
        "Off"
    } else {
        val gate = if (gyro.gate == GyroGate.ALWAYS) "always" else gyro.gate.name.lowercase().replace('_', ' ')
        "${ScActionLabels.modeLabel(gyro.mode)}, ${gyro.sensitivity}%, $gate"
    }

internal fun summarizeHaptics(haptics: EditHaptics): String = when {
    !haptics.enabled -> "Off"
    haptics.left && haptics.right -> "Both pads, detent ${haptics.detent}"
    haptics.left -> "Left pad, detent ${haptics.detent}"
    haptics.right -> "Right pad, detent ${haptics.detent}"
    else -> "No pads"
}

/** Texts of the binding editor's rows. */
internal object ScActionLabels {
    fun humanize(source: ScSource): String = source.label

    fun modeLabel(mode: AnalogMode): String =
        mode.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }

    /** What [source] does in [profile]; an unset source shows the default gamepad binding it keeps. */
    fun summary(profile: ScEditableProfile, source: ScSource): String {
        val binding = profile.buttons[source.name]
        if (binding != null && binding.kind != OutputKind.INHERIT) return summarize(binding)
        val base = ScProfile.default().buttons[source]
        return "Default (" + (base?.let { EditBinding.from(it).shortLabel() } ?: "unbound") + ")"
    }

    fun summary(analog: EditAnalog): String = when (analog.mode) {
        AnalogMode.JOYSTICK -> "Joystick (${analog.outputStick.lowercase()} stick)"
        AnalogMode.MOUSE, AnalogMode.FLICK_STICK -> "${modeLabel(analog.mode)}, ${analog.sensitivity}%"
        AnalogMode.RADIAL, AnalogMode.TOUCH_MENU, AnalogMode.BUTTON_PAD -> "${modeLabel(analog.mode)}, ${analog.slots.size} slots"
        else -> modeLabel(analog.mode)
    }

    fun summary(gyro: EditGyro): String = summarizeGyro(gyro)

    fun summary(haptics: EditHaptics): String = summarizeHaptics(haptics)
}
