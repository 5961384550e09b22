package app.jalmetra.steamcontroller

/**
 * Sealed, so a `when` expression over PadMode must cover every subtype listed here; adding a mode
 * breaks each such `when` until it handles the new case.
 */
sealed class PadMode {
    /**
     * One shared instance with no settings, matched with `is` or `==`.
     */
    object None : PadMode()
    data class SingleButton(val output: ScOutput, val onClick: Boolean) : PadMode()
    /**
     * No defaults, so every field must be given when building a DPad.
     */
    data class DPad(
        val up: ScOutput,
        val down: ScOutput,
        val left: ScOutput,
        val right: ScOutput,
        val deadzone: Float,
        val layout: DpadLayout,
        val overlap: Float,
    ) : PadMode()
    /**
     * A whole row and a single cell may each be null. Nothing here checks that cells matches cols
     * and rows.
     */
    data class ButtonPadGrid(val cols: Int, val rows: Int, val cells: List<List<ScOutput?>?>, val onClick: Boolean) : PadMode()
    /**
     * invertY defaults to true here and in Mouse, but to false in ScrollWheel and MouseJoystick,
     * so leaving it out means different things per mode.
     */
    data class Joystick(
        val stick: Stick,
        val invertY: Boolean = true,
        val deadzone: Float = 0.12f,
        val curve: ResponseCurve = ResponseCurve.LINEAR,
    ) : PadMode()
    data class Mouse(
        val sensitivity: Float,
        val invertY: Boolean = true,
        val jitterFloor: Int = 24,
        /** Rotation applied to the movement axes. */
        val rotation: Float = 0f,
        /** Per-axis output multipliers; 1.0/1.0 = no change. */
        val horizScale: Float = 1f,
        val vertScale: Float = 1f,
        /** Amount of input smoothing. */
        val smoothing: Int = 70,
    ) : PadMode()
    /** Emits a directional output when a swipe passes [threshold]. */
    data class DirectionalSwipe(
        val up: ScOutput,
        val down: ScOutput,
        val left: ScOutput,
        val right: ScOutput,
        val threshold: Int = 8000,
        val scrollMode: SwipeAxes = SwipeAxes.BOTH,
    ) : PadMode()
    /** Menu wheel of [slots] with an optional [center] slot. */
    data class RadialMenu(
        val slots: List<MenuSlot>,
        val onClick: Boolean = false,
        val activation: MenuActivation = MenuActivation.COMMIT,
        val center: MenuSlot? = null,
        /** Emit slot bindings by direction as the finger moves across the wedges. */
        val directional: Boolean = false,
    ) : PadMode()
    /** Pad acts as a scroll wheel, scrolling once per [step]. */
    data class ScrollWheel(val step: Int = 6000, val invertY: Boolean = false) : PadMode()
    /** Absolute pointer mapping: finger position on the pad maps to a cursor position.
     *
     *  Configurable per-bind:
     *  - Center (X, Y): where on the pad the mapping is centered
     *  - Size (X, Y): how much of the pad the mapping covers
     *  - Invert X / Invert Y: flip axes
     *  - Rotation: rotate the output
     */
    data class AbsoluteMouse(
        val centerX: Float,
        val centerY: Float,
        val sizeX: Float,
        val sizeY: Float,
        val invertX: Boolean,
        val invertY: Boolean,
        val rotation: Float,
    ) : PadMode()
    /** Grid menu of [slots] laid out in [cols] × [rows]. */
    data class TouchMenu(
        val slots: List<MenuSlot?>,
        val cols: Int,
        val rows: Int,
        val onClick: Boolean = false,
        val activation: MenuActivation = MenuActivation.COMMIT,
    ) : PadMode()
    /** Pad finger acts as a virtual thumbstick driving mouse movement. */
    data class MouseJoystick(
        val sensitivity: Float = 20f,
        val deadzone: Float = 0.1f,
        val invertY: Boolean = false,
    ) : PadMode()
}
