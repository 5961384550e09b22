package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/** What a stick or pad does, as the editor offers it. */
enum class AnalogMode {
    JOYSTICK,
    MOUSE,
    FLICK_STICK,
    RADIAL,
    TOUCH_MENU,
    NONE,
    SCROLL_WHEEL,
    BUTTON_PAD,
    DPAD,
}

/** The editor's names for the [ResponseCurve]s. */
enum class EditCurve {
    LINEAR,
    AGGRESSIVE,
    RELAXED,
    WIDE,
    EXTRA_WIDE;

    fun toCurve(): ResponseCurve = ResponseCurve.valueOf(name)
}

/** One slot of a radial or touch menu, or one cell of a button pad. */
@Serializable
data class EditMenuSlot(val label: String = "Slot", val binding: EditBinding? = null) {
    fun toMenuSlot(): MenuSlot = MenuSlot(binding?.toBinding() ?: Binding(ScOutput.None), label)
}

/**
 * Editable settings of one stick or pad: its [mode] and the fields each mode reads. Percentages
 * ([sensitivity], [deadzone], [smoothing]) are whole numbers; [up]…[right] are the d-pad directions,
 * [slots] the menu slots or pad cells laid out [cols] × [rows].
 */
@Serializable
data class EditAnalog(
    val mode: AnalogMode = AnalogMode.NONE,
    val sensitivity: Int = 100,
    val deadzone: Int = 12,
    val smoothing: Int = 70,
    val jitter: Int = 24,
    val scrollStep: Int = 6000,
    /** LEFT or RIGHT: the gamepad stick a joystick drives. */
    val outputStick: String = "LEFT",
    val curve: EditCurve = EditCurve.LINEAR,
    val invertY: Boolean = false,
    val up: EditBinding? = null,
    val down: EditBinding? = null,
    val left: EditBinding? = null,
    val right: EditBinding? = null,
    val cols: Int = 2,
    val rows: Int = 2,
    val hold: Boolean = false,
    val onClick: Boolean = false,
    val directional: Boolean = false,
    val center: EditBinding? = null,
    val slots: List<EditMenuSlot> = emptyList(),
) {
    private fun out(b: EditBinding?): ScOutput = b?.toOutput() ?: ScOutput.None

    private val activation get() = if (hold) MenuActivation.HOLD else MenuActivation.COMMIT

    fun toPadMode(): PadMode = when (mode) {
        AnalogMode.JOYSTICK -> PadMode.Joystick(if (outputStick == "RIGHT") Stick.RIGHT else Stick.LEFT, invertY, deadzone / 100f, curve.toCurve())
        AnalogMode.MOUSE -> PadMode.Mouse(sensitivity / 100f, invertY, jitter, smoothing = smoothing)
        AnalogMode.FLICK_STICK -> PadMode.MouseJoystick(20f * sensitivity / 100f, deadzone / 100f, invertY)
        AnalogMode.RADIAL -> PadMode.RadialMenu(slots.map { it.toMenuSlot() }, onClick, activation, center?.let { MenuSlot(it.toBinding(), "Center") }, directional)
        AnalogMode.TOUCH_MENU -> PadMode.TouchMenu(slots.map { it.toMenuSlot() }, cols, rows, onClick, activation)
        AnalogMode.SCROLL_WHEEL -> PadMode.ScrollWheel(scrollStep, invertY)
        AnalogMode.BUTTON_PAD -> PadMode.ButtonPadGrid(cols, rows, slots.map { it.binding?.toOutput() }.chunked(cols.coerceAtLeast(1)), onClick)
        AnalogMode.DPAD -> PadMode.DPad(out(up), out(down), out(left), out(right), deadzone / 100f, DpadLayout.FOUR_WAY, 0f)
        AnalogMode.NONE -> PadMode.None
    }

    companion object {
        private fun edit(o: ScOutput?): EditBinding? = o?.let { EditBinding.from(Binding(it)) }

        private fun slots(list: List<MenuSlot?>) = list.map { s -> EditMenuSlot(s?.label ?: "Slot", s?.let { EditBinding.from(it.binding) }) }

        /** The editable form of a run-time pad mode; modes the editor has no form for read as NONE. */
        fun from(mode: PadMode): EditAnalog? = when (mode) {
            PadMode.None -> null
            is PadMode.Joystick -> EditAnalog(AnalogMode.JOYSTICK, deadzone = (mode.deadzone * 100).toInt(), outputStick = mode.stick.name, curve = EditCurve.valueOf(mode.curve.name), invertY = mode.invertY)
            is PadMode.Mouse -> EditAnalog(AnalogMode.MOUSE, sensitivity = (mode.sensitivity * 100).toInt(), jitter = mode.jitterFloor, smoothing = mode.smoothing, invertY = mode.invertY)
            is PadMode.MouseJoystick -> EditAnalog(AnalogMode.FLICK_STICK, sensitivity = (mode.sensitivity * 5).toInt(), deadzone = (mode.deadzone * 100).toInt(), invertY = mode.invertY)
            is PadMode.RadialMenu -> EditAnalog(AnalogMode.RADIAL, onClick = mode.onClick, hold = mode.activation == MenuActivation.HOLD, directional = mode.directional, center = mode.center?.let { EditBinding.from(it.binding) }, slots = slots(mode.slots))
            is PadMode.TouchMenu -> EditAnalog(AnalogMode.TOUCH_MENU, cols = mode.cols, rows = mode.rows, onClick = mode.onClick, hold = mode.activation == MenuActivation.HOLD, slots = slots(mode.slots))
            is PadMode.ScrollWheel -> EditAnalog(AnalogMode.SCROLL_WHEEL, scrollStep = mode.step, invertY = mode.invertY)
            is PadMode.ButtonPadGrid -> EditAnalog(AnalogMode.BUTTON_PAD, cols = mode.cols, rows = mode.rows, onClick = mode.onClick,
                slots = mode.cells.flatMap { it ?: List(mode.cols) { null } }.map { EditMenuSlot("Button", edit(it)) })
            is PadMode.DPad -> EditAnalog(AnalogMode.DPAD, deadzone = (mode.deadzone * 100).toInt(), up = edit(mode.up), down = edit(mode.down), left = edit(mode.left), right = edit(mode.right))
            is PadMode.DirectionalSwipe -> EditAnalog(AnalogMode.DPAD, up = edit(mode.up), down = edit(mode.down), left = edit(mode.left), right = edit(mode.right))
            is PadMode.SingleButton -> EditAnalog(AnalogMode.BUTTON_PAD, cols = 1, rows = 1, onClick = mode.onClick, slots = listOf(EditMenuSlot("Button", edit(mode.output))))
            is PadMode.AbsoluteMouse -> EditAnalog(AnalogMode.MOUSE, invertY = mode.invertY)
        }
    }
}
