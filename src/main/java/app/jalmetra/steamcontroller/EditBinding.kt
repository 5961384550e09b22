package app.jalmetra.steamcontroller

import com.caltania.xserver.Pointer
import com.caltania.xserver.XKeycode
import kotlinx.serialization.Serializable

/**
 * Editable form of one source's [Binding]: the output [kind] and the fields that kind reads. The
 * other fields keep their last values, so switching kinds back restores them. [INHERIT][OutputKind.INHERIT]
 * keeps the base profile's binding, which [inheritDesc] describes to the user.
 */
@Serializable
data class EditBinding(
    val kind: OutputKind = OutputKind.INHERIT,
    /** An [XKeycode] name. */
    val key: String? = null,
    /** CTRL, SHIFT and ALT, pressed with [key]. */
    val modifiers: Set<String> = emptySet(),
    val gamepadIdx: Int = 0,
    val dpadIndex: Int = 0,
    /** A [Pointer.Button] name without its BUTTON_ prefix. */
    val mouseButton: String = "LEFT",
    val targetSetId: String? = null,
    val layerId: String? = null,
    /** A [LayerOpType] name. */
    val layerOp: String = "HOLD",
    val activator: EditActivator = EditActivator.REGULAR,
    val activatorMs: Int = 0,
    val nudgeDx: Int = 0,
    val nudgeDy: Int = 0,
    val inheritDesc: String = "",
) {
    /** The output this binding sends; kinds missing what they need send nothing. */
    fun toOutput(): ScOutput = when (kind) {
        OutputKind.KEY -> keycode(key)?.let { k -> ScOutput.Key(modifiers.mapNotNull { MODIFIER_KEYS[it] } + k) } ?: ScOutput.None
        OutputKind.GAMEPAD_BUTTON -> ScOutput.GamepadButton(gamepadIdx)
        OutputKind.GAMEPAD_DPAD -> ScOutput.GamepadDpad(dpadIndex)
        OutputKind.MOUSE_BUTTON -> runCatching { ScOutput.MouseButton(Pointer.Button.valueOf("BUTTON_$mouseButton")) }.getOrDefault(ScOutput.None)
        OutputKind.SWITCH_ACTION_SET -> targetSetId?.let { ScOutput.SwitchActionSet(it) } ?: ScOutput.None
        OutputKind.MOUSE_NUDGE -> ScOutput.MouseNudge(nudgeDx, nudgeDy)
        OutputKind.LAYER_OP -> layerId?.let { id -> LayerOpType.entries.firstOrNull { it.name == layerOp }?.let { ScOutput.LayerOp(id, it) } } ?: ScOutput.None
        OutputKind.SHOW_KEYBOARD -> ScOutput.ShowKeyboard
        OutputKind.OPEN_QUICK_MENU -> ScOutput.OpenQuickMenu
        OutputKind.NONE, OutputKind.INHERIT -> ScOutput.None
    }

    fun toBinding(): Binding = Binding(toOutput(), activator, activatorMs)

    companion object {
        /** Key names of the modifiers, in the order they are pressed. */
        val MODIFIER_KEYS: Map<String, XKeycode> = linkedMapOf(
            "CTRL" to XKeycode.KEY_CTRL_L,
            "SHIFT" to XKeycode.KEY_SHIFT_L,
            "ALT" to XKeycode.KEY_ALT_L,
        )

        private fun keycode(name: String?): XKeycode? = XKeycode.entries.firstOrNull { it.name == name }

        /** The editable form of a run-time [binding]; no binding reads as NONE. */
        fun from(binding: Binding?): EditBinding {
            if (binding == null) return EditBinding(kind = OutputKind.NONE)
            val timing = EditBinding(activator = binding.activator, activatorMs = binding.timingMs)
            return when (val o = binding.output) {
                is ScOutput.Key -> {
                    val mods = MODIFIER_KEYS.filterValues { it in o.keys }.keys
                    val key = o.keys.lastOrNull { it !in MODIFIER_KEYS.values } ?: o.keys.lastOrNull()
                    timing.copy(kind = OutputKind.KEY, key = key?.name, modifiers = if (key in MODIFIER_KEYS.values) emptySet() else mods)
                }
                is ScOutput.GamepadButton -> timing.copy(kind = OutputKind.GAMEPAD_BUTTON, gamepadIdx = o.idx)
                is ScOutput.GamepadDpad -> timing.copy(kind = OutputKind.GAMEPAD_DPAD, dpadIndex = o.index)
                is ScOutput.MouseButton -> timing.copy(kind = OutputKind.MOUSE_BUTTON, mouseButton = o.button.name.removePrefix("BUTTON_"))
                is ScOutput.SwitchActionSet -> timing.copy(kind = OutputKind.SWITCH_ACTION_SET, targetSetId = o.targetSetId)
                is ScOutput.MouseNudge -> timing.copy(kind = OutputKind.MOUSE_NUDGE, nudgeDx = o.dx, nudgeDy = o.dy)
                is ScOutput.LayerOp -> timing.copy(kind = OutputKind.LAYER_OP, layerId = o.layerId, layerOp = o.op.name)
                ScOutput.ShowKeyboard -> timing.copy(kind = OutputKind.SHOW_KEYBOARD)
                ScOutput.OpenQuickMenu -> timing.copy(kind = OutputKind.OPEN_QUICK_MENU)
                // Macros, mode shifts and absolute positions have no editable form.
                else -> timing.copy(kind = OutputKind.NONE)
            }
        }
    }
}
